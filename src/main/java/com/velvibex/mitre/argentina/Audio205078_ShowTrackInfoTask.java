/*
 * Runnable that shows the track info dialog for one item using only its title and description.
 */
package com.velvibex.mitre.argentina;

final class Audio205078_ShowTrackInfoTask implements Runnable {
	final Audio205078 audio;
	final AudioItem item;

	Audio205078_ShowTrackInfoTask(Audio205078 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio205078.DIALOG_GETTING_TRACK_INFO);
		this.audio.dismissTrackInfoProgress();
		// Unlike the info callback, this prepares the dialog before the fields are assigned.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = item.title;
		// With no lookup result, these four fields are set to empty strings, which overwrites any
		// values left from an earlier item.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.updateTrackInfoViews();		
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio205078.DIALOG_TRACK_INFO);
	}
}
