/*
 * When run, removes the progress dialog from the given Podcast26650 and shows a long toast saying
 * the track info could not be fetched.
 */
package com.velvibex.mitre.argentina;

import android.widget.Toast;

final class Podcast26650ErrorRunnable implements Runnable {
    final Podcast26650 podcast;

    Podcast26650ErrorRunnable(Podcast26650 podcast) { this.podcast = podcast; }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast26651.DIALOG_PROGRESS);

        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
