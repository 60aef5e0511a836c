/*
 * Swaps dialog 3 for dialog 2: removes 3, applies the item's stream metadata, resets the scroll
 * offset, sets showingTrackInfo, and then shows 2.
 */
package com.dratefen.app.azulao;

final class StartTrackRunnable implements Runnable {
	final Audio155427 audio;
	final AudioItem item;
	final TrackMetadata metadata;

	StartTrackRunnable(Audio155427 activity, AudioItem audioItem, TrackMetadata trackMetadata) {
		audio = activity;
		item = audioItem;
		metadata = trackMetadata;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.applyStreamMetadata(item, metadata);
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
