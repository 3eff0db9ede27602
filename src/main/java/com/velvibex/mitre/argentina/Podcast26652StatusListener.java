/*
 * Forwards metadata fetch results for one AudioItem to its Podcast26652 screen. Metadata goes to
 * onMetadata() with the item attached, and a BAD_URL or BAD_HTML error records the failing URL in
 * lastBadHtml.
 */
package com.velvibex.mitre.argentina;

final class Podcast26652StatusListener implements MetadataFetchTask
        .StatusListener
{
    final Podcast26652 podcast;
    final AudioItem item;
    Podcast26652StatusListener(Podcast26652 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata info) {
        podcast.onMetadata(item, info);
    }

    @Override
    public final void onError(String url, int status) {
        // Only BAD_URL and BAD_HTML keep the address. All other codes are ignored.
        switch (status) {
            case MetadataFetchTask.BAD_URL:
            case MetadataFetchTask.BAD_HTML:
                // A later bad URL overwrites the earlier one, so only the most recent is kept.
                podcast.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
