/*
 * Closes the progress dialog on the given Podcast26652 and shows a long toast saying that track
 * information could not be obtained.
 */
package com.velvibex.mitre.argentina;

import android.widget.Toast;

final class Podcast26652ErrorRunnable implements Runnable
{
    final Podcast26652 podcast;
    Podcast26652ErrorRunnable(Podcast26652 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast26651.DIALOG_PROGRESS);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
