package com.velvibex.mitre.argentina;

final class Podcast26652InfoCallback implements InfoCallback
{
    final Podcast26652 podcast;
    final AudioItem item;
    Podcast26652InfoCallback(Podcast26652 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the metadata task dropped first, so no further callbacks
        // arrive while dialog 2 is prepared.
        podcast.removeDialog(Podcast26651.DIALOG_PROGRESS);

        podcast.cancelMetadataTask();
        podcast.setUpDefaultMetadata();
        podcast.trackInfoTitle = item.title;
        // When there is no info, the artist, album and year fields are blanked rather than kept
        // from an earlier track.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The track info set-up runs only after every trackInfo field is set, and before dialog 2
        // is shown.
        podcast.setUpTrackInfoMetadata();
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast26651.DIALOG_TRACK_INFO);
    }
}
