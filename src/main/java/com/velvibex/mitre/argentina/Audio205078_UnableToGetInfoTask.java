/*
 * Runnable that removes the getting-track-info dialog and shows a long toast saying track info
 * could not be obtained.
 */
package com.velvibex.mitre.argentina;

import android.widget.Toast;

final class Audio205078_UnableToGetInfoTask implements Runnable {
	final Audio205078 audio;

	Audio205078_UnableToGetInfoTask(Audio205078 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(Audio205078.DIALOG_GETTING_TRACK_INFO);
		// The audio object serves as the Context for the toast.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
