package com.velvibex.mitre.argentina;

final class Audio205072$17 implements InfoCallback {
    final Audio205072 this$0;
    final AudioItem val$item;

    Audio205072$17(Audio205072 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Order matters: views are reset, fields filled and views updated before dialog 2 opens,
        // so the dialog never shows stale values.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo clears artist, album and year instead of keeping the previous item's
        // values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoState();
        this.this$0.showDialog(2);
    }
}
