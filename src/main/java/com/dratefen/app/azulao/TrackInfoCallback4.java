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
		audio.stopProgressTimer();
		audio.infoTitle = item.getTitle();
		// A null result blanks album, artist and year instead of keeping values from the previous
		// track.
		if (dta != null) {
			audio.infoAlbum = dta.getAlbum();
			audio.infoArtist = dta.getArtist();
			audio.infoYear = dta.getYear();
		} else {
			audio.infoAlbum = "";
			audio.infoArtist = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.getUrl();
		audio.showMetadata();
		audio.showingTrackInfo = true;
		audio.stopAnimating();
		audio.showDialog(2);
	}

}
