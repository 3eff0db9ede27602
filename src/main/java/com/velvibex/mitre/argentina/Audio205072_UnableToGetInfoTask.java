/*
 * Removes dialog 3 from Audio205072 and tells the user, with a long toast, that the track info
 * could not be got.
 */
package com.velvibex.mitre.argentina;

import android.widget.Toast;

final class Audio205072_UnableToGetInfoTask implements Runnable {
    final Audio205072 audio;

    Audio205072_UnableToGetInfoTask(Audio205072 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
