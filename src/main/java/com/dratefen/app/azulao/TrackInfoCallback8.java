/*
 * Handles arriving track info: closes dialog 3, fills the activity's track-info fields and opens
 * dialog 2.
 */
package com.dratefen.app.azulao;

final class TrackInfoCallback8 implements
		TrackInfoCallback9 {
	final Audio155440 activity;
	final AudioItem item;

	TrackInfoCallback8(final Audio155440 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingItem = null;
		// Title and description always come from the item, not from trackInfo; shoutcast is always
		// emptied.
		activity.trackInfoTitle = item.getTitle();
		// A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo
					.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// metadataTask is cleared before dialog 2 opens, so cancelling a dialog later finds no
		// task to stop.
		activity.metadataTask = null;
		activity.showDialog(2);
	}
}
