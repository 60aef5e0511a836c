/*
 * Closes dialog 3, stores the item and its metadata on the owner, resets the scroll, opens dialog
 * 2, then calls isDifferentFromLastHtml with the item's URI.
 */
package com.dratefen.app.azulao;

final class ShowTrackDialogRunnable implements Runnable {
	final Audio155423 owner;

	final TrackMetadata callback;
	final AudioItem item;

	ShowTrackDialogRunnable(Audio155423 audio, AudioItem audioitem, TrackMetadata trackinfo) {
		owner = audio;
		item = audioitem;
		callback = trackinfo;
	}

	public final void run() {
		owner.removeDialog(3 /* id */);

		owner.setTrackInfo(item, callback);
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2 /* id */);
		owner.isDifferentFromLastHtml(item.getUri());
	}
}
