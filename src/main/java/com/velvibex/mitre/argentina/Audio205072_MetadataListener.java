/*
 * Relays one metadata fetch for a single audio item back to its Audio205072. Metadata goes to
 * showTrackInfo together with the stored item, and a bad-URL or bad-HTML error records the failing
 * url in the audio's lastBadHtml field.
 */
package com.velvibex.mitre.argentina;

final class Audio205072_MetadataListener implements MetadataFetchTask.StatusListener {
    final Audio205072 audio;
    final AudioItem item;

    Audio205072_MetadataListener(Audio205072 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only BAD_URL and BAD_HTML store url as lastBadHtml. Every other status is ignored.
        switch (status) {
            case MetadataFetchTask.BAD_URL:
            case MetadataFetchTask.BAD_HTML:
                this.audio.lastBadHtml = url;
        }
    }
}
