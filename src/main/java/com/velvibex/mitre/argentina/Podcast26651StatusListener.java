/*
 * Passes metadata from a MetadataFetchTask to Podcast26651.onMetadata together with the AudioItem
 * it was created for.
 */
package com.velvibex.mitre.argentina;

final class Podcast26651StatusListener implements MetadataFetchTask.StatusListener {
    final Podcast26651 podcast; final AudioItem item;

    Podcast26651StatusListener(Podcast26651 podcast, AudioItem item) {
        this.podcast = podcast; this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) { podcast.onMetadata(item, metadata); }

    @Override
    public final void onError(String url, int status) {
        // Only BAD_URL and BAD_HTML record the failing URL in lastBadHtml; other statuses are
        // ignored.
        switch (status) {
            case MetadataFetchTask.BAD_URL: case MetadataFetchTask.BAD_HTML:
                podcast.lastBadHtml = url;
                break;
        }
    }
}
