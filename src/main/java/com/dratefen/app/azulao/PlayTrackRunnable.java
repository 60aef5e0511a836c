/*
 * Swaps dialog 3 for dialog 2: removes 3, hands the item and metadata to postTrackInfo, resets the
 * scroll offset, sets showingTrackInfo, and then shows 2.
 */
package com.dratefen.app.azulao;

final class PlayTrackRunnable implements Runnable {
	final Audio155426 audio;
	final AudioItem item;
	final TrackMetadata metadata;

	PlayTrackRunnable(Audio155426 activity, AudioItem audioItem, TrackMetadata trackMetadata) {
		audio = activity;
		item = audioItem;
		metadata = trackMetadata;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.postTrackInfo(item, metadata);
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
