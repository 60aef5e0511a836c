package com.dratefen.app.azulao;

final class ShowInfoRunnable implements Runnable {
	final Audio155440 activity;
	final AudioItem item;

	ShowInfoRunnable(final Audio155440 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Opens dialog 2 with only the item's title and description; artist, album, year and shoutcast are
	 * emptied.
	 */
	public final void run() {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.metadataTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
