/*
 * Receives track info for one item, closes dialog 3, fills the owner's info fields from the item
 * and the result, clears the pending item and the task, and opens dialog 2 scrolled to the top.
 */
package com.dratefen.app.azulao;

final class TrackInfoReadyListener implements TrackInfoCallback9 {
	final Audio155423 owner;

	final AudioItem item;

	TrackInfoReadyListener(Audio155423 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3 /* id */);
		owner.pendingItem = null;
		owner.infoTitle = item.getTitle();

		// A null result leaves artist, album and year empty, while the comment is cleared in both
		// cases.
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.getArtist();
			owner.infoAlbum = trackinfo.getAlbum();
			owner.infoYear = trackinfo.getYear();
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";

		owner.infoDescription = item.getDescription();
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2 /* id */);
	}
}
