package com.velvibex.mitre.argentina;

final class Audio205072$18 implements Runnable {
    final Audio205072 this$0;
    final AudioItem val$item;

    Audio205072$18(Audio205072 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // shoutcast are always empty, and refreshTrackInfoState runs before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoViews();
        this.this$0.refreshTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
