/*
 * Fills Audio155426's track info fields from a lookup result and shows dialog 2 after removing
 * dialog 3.
 */
package com.dratefen.app.azulao;

final class TrackInfoCallback4 implements TrackInfoCallback9 {
	final Audio155426 audio;
	final AudioItem item;

	TrackInfoCallback4(Audio155426 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		// Clearing infoTask here means a later CancelLoadListener finds no task to cancel.
		audio.infoTask = null;
		audio.trackInfoTitle = item.getTitle();
		// A null result leaves album, artist and year empty, while the title and description
		// always come from the item.
		if (info != null) {
			audio.trackInfoAlbum = info.getAlbum();
			audio.trackInfoArtist = info.getArtist();
			audio.trackInfoYear = info.getYear();
		} else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}

}
