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
        // Passes the loaded metadata to the podcast along with the item it was requested for.
        podcast.onMetadata(item, info);
    }

    @Override
    public final void onError(String msg, int errCode) {
        // Only codes -3 and -1 keep the message. All other codes are ignored.
        switch (errCode) {
            case -3:
            case -1:
                podcast.lastBadHtml = msg;
                break;
            default:
                break;
        }
    }
}
