/*
 * Shows Audio205072's track-info dialog for one AudioItem without reading any tags. Only the
 * item's title and description are filled in, and the tag fields are left blank.
 */
package com.velvibex.mitre.argentina;

final class Audio205072_ShowTrackInfoTask implements Runnable {
    final Audio205072 audio;
    final AudioItem item;

    Audio205072_ShowTrackInfoTask(Audio205072 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        // Runs before the fields are filled and before showingTrackInfo is set, unlike the tag
        // callback, which refreshes after both.
        this.audio.refreshTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
