/*
 * Fills the given Podcast26651's track info fields from a TrackInfo result and the AudioItem, then
 * shows the track info dialog. Before the fields are set, it removes the progress dialog, cancels
 * the metadata task and resets metadata.
 */
package com.velvibex.mitre.argentina;

final class Podcast26651InfoCallback implements InfoCallback {
    final Podcast26651 podcast; final AudioItem item;

    Podcast26651InfoCallback(Podcast26651 podcast, AudioItem item) {
        this.podcast = podcast; this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(Podcast26651.DIALOG_PROGRESS);
        podcast.cancelMetadataTask();

        podcast.setUpDefaultMetadata();
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else { podcast.trackInfoArtist = ""; podcast.trackInfoAlbum = ""; podcast.trackInfoYear = ""; }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.setUpTrackInfoMetadata();
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast26651.DIALOG_TRACK_INFO);
    }
}
