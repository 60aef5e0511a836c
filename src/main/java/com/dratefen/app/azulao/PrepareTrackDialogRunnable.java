/*
 * Shows dialog 2 with only the item's title and description. It removes dialog 3, drops the
 * pending task and item, blanks the album, artist, year and shoutcast fields, resets the scroll
 * and sets showingTrackInfo.
 */
package com.dratefen.app.azulao;

final class PrepareTrackDialogRunnable implements Runnable {
	final Audio155426 audio;
	final AudioItem item;

	PrepareTrackDialogRunnable(Audio155426 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
