/*
 * Replaces dialog 3 with dialog 2: it stores the item and its metadata on Audio155424, resets the
 * saved scroll to the top and flags track info as shown.
 */
package com.dratefen.app.azulao;

final class ShowLoadedTrackDialogRunnable implements Runnable {
	final Audio155424 owner;

	final TrackMetadata metadata;
	final AudioItem item;

	ShowLoadedTrackDialogRunnable(Audio155424 audio, AudioItem audioitem, TrackMetadata trackinfo) {
		owner = audio;
		item = audioitem;
		metadata = trackinfo;
	}

	public final void run() {
		owner.removeDialog(3 /* id */);

		owner.setTrackInfo(item, metadata);
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2 /* id */);
	}
}
