package com.dratefen.app.azulao;

final class TrackInfoCallback155441 implements TrackInfoCallback9 {
	final Audio155441 activity;
	final AudioItem item;

	TrackInfoCallback155441(final Audio155441 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Swaps dialog 3 for dialog 2 with the track's tags; a null trackInfo leaves artist, album
	 * and year empty. Title and description come from the item.
	 */
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.metadataTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : "";
		activity.trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : "";
		activity.trackInfoYear = trackInfo != null ? trackInfo.getYear() : "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
