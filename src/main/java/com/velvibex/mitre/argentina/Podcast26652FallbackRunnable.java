/*
 * Closes the progress dialog, stops the metadata task and shows the track info dialog using only
 * the item's title and description, with every other track field blanked.
 */
package com.velvibex.mitre.argentina;

final class Podcast26652FallbackRunnable implements Runnable
{
    final Podcast26652 podcast;
    final AudioItem item;
    Podcast26652FallbackRunnable(Podcast26652 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast26651.DIALOG_PROGRESS);

        podcast.cancelMetadataTask();
        podcast.setUpDefaultMetadata();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The track info set-up runs only after every trackInfo field is filled, and before the
        // dialog is shown.
        podcast.setUpTrackInfoMetadata();
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast26651.DIALOG_TRACK_INFO);
    }
}
