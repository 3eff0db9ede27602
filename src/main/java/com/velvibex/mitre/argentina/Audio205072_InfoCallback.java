/*
 * Receives the tags read for one AudioItem and shows them in Audio205072's track-info dialog. The
 * item's own title and description are combined with the artist, album and year from the tags, or
 * with blanks when trackInfo is null.
 */
package com.velvibex.mitre.argentina;

final class Audio205072_InfoCallback implements InfoCallback {
    final Audio205072 audio;
    final AudioItem item;

    Audio205072_InfoCallback(Audio205072 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo means the file could not be read; the dialog still opens, with blank
        // tag fields.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // Set before refreshTrackInfoState, so that call sees the dialog as showing.
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoState();
        this.audio.showDialog(2);
    }
}
