package com.dratefen.app.azulao;

/**
 * Fills the track info fields from the tags a metadata task read, and swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback155422 implements TrackInfoCallback9 {
	final Audio155422 owner;
	final AudioItem item;

	TrackInfoCallback155422(Audio155422 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.getTitle();
		// A null result still shows the dialog, with the item's title and description.
		owner.trackInfoArtist = info != null ? info.getArtist() : "";
		owner.trackInfoAlbum = info != null ? info.getAlbum() : "";
		owner.trackInfoYear = info != null ? info.getYear() : "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getDescription();
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
