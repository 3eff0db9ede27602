/*
 * Handles the result of a track info lookup for one item. It fills the audio object's track info
 * fields from the item and the result, then shows the track info dialog.
 */
package com.velvibex.mitre.argentina;

final class Audio205078_InfoCallback implements InfoCallback {
	final Audio205078 audio;
	final AudioItem item;

	Audio205078_InfoCallback(Audio205078 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(Audio205078.DIALOG_GETTING_TRACK_INFO);
		this.audio.dismissTrackInfoProgress();
		this.audio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings. Title and description always
		// come from the item, never from the result.
		if (trackInfo != null) {			
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// No shoutcast value comes from this path, so it is cleared on each call.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.updateTrackInfoViews();		
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(Audio205078.DIALOG_TRACK_INFO);
	}
}
