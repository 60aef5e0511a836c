package com.dratefen.app.azulao;

/**
 * Shows the track-info dialog with only the title and URL known.
 */
final class PrepareTrackDialogRunnable implements Runnable {
	final Audio155426 audio;
	final AudioItem item;

	PrepareTrackDialogRunnable(Audio155426 activity, AudioItem obj) {
		audio = activity;
		item = obj;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopProgressTimer();
		audio.stopAnimating();
		audio.infoTitle = item.getTitle();
		// Other fields are blanked so values from an earlier track are not shown.
		audio.infoAlbum = "";
		audio.infoArtist = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoUrl = item.getUrl();
		audio.showMetadata();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
