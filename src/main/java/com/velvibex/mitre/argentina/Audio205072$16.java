package com.velvibex.mitre.argentina;

/**
 * Handles metadata fetches for one item and passes any metadata received to showTrackInfo.
 */
final class Audio205072$16 implements MetadataFetchTask.StatusListener {
    final Audio205072 this$0;
    final AudioItem val$item;

    Audio205072$16(Audio205072 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only statuses -3 and -1 store s as lastBadHtml. Every other status is ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = s;
        }
    }
}
