/*
 * Shows the track info dialog on the given Podcast26650 using only the AudioItem's own title and
 * description. It removes the progress dialog, cancels the metadata task and resets metadata
 * before filling fields, and it leaves artist, album, year and shoutcast empty.
 */
package com.velvibex.mitre.argentina;

final class Podcast26650FallbackRunnable implements Runnable {
    final Podcast26650 podcast; final AudioItem item;

    Podcast26650FallbackRunnable(Podcast26650 podcast, AudioItem item) {
        this.podcast = podcast; this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast26651.DIALOG_PROGRESS);
        podcast.cancelMetadataTask();

        podcast.setUpDefaultMetadata();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = ""; podcast.trackInfoAlbum = ""; podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.setUpTrackInfoMetadata();
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast26651.DIALOG_TRACK_INFO);
    }
}
