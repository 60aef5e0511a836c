package com.dratefen.app.azulao;

/**
 * Fills the track-info fields from a lookup result and shows the dialog.
 */
final class TrackInfoCallback4 implements TrackInfoCallback9 {
	final Audio155426 audio;
	final AudioItem item;

	TrackInfoCallback4(Audio155426 activity, AudioItem obj) {
		audio = activity;
		item = obj;
	}

	@Override
	public final void onTrackInfo(TrackInfo dta) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.getTitle();
		// A null result blanks album, artist and year instead of keeping values from the previous
		// track.
		if (dta != null) {
			audio.trackInfoAlbum = dta.getAlbum();
			audio.trackInfoArtist = dta.getArtist();
			audio.trackInfoYear = dta.getYear();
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
