/*
 * Shows dialog 2 with only the item's own title and description, leaving artist, album, year and
 * comment blank, after closing dialog 3 and dropping the pending item and the task.
 */
package com.dratefen.app.azulao;

final class ShowTrackInfoPendingRunnable implements Runnable {
	final Audio155423 owner;

	final AudioItem item;

	ShowTrackInfoPendingRunnable(Audio155423 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	public final void run() {
		owner.removeDialog(3 /* id */);
		owner.pendingItem = null;
		owner.trackInfoTask = null;
		owner.infoTitle = item.getTitle();
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.getDescription();
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2 /* id */);
	}
}
