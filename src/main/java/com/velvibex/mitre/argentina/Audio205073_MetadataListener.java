/*
 * Passes stream metadata for one item to the audio object's track info dialog, and on failure
 * records the URL that failed.
 */
package com.velvibex.mitre.argentina;

final class Audio205073_MetadataListener implements MetadataFetchTask.StatusListener {
	final Audio205073 audio;
	final AudioItem item;

	Audio205073_MetadataListener(Audio205073 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		this.audio.showTrackInfoDialog(this.item, streamMetadata);
	}

	@Override
	public final void onError(String url, int status) {
		// BAD_HTML and BAD_URL both store the url in lastBadHtml. Any other status is ignored and
		// keeps the earlier value.
		if (status == MetadataFetchTask.BAD_HTML) {
			this.audio.lastBadHtml = url;
		} else if (status == MetadataFetchTask.BAD_URL) {
			this.audio.lastBadHtml = url;
		}
	}
}
