package com.dratefen.app.azulao;

/**
 * Swaps dialog 3 for dialog 2, filled from the item and its stream metadata.
 */
final class ShowTrackInfoRunnable155422 implements Runnable {
	final Audio155422 owner;
	final AudioItem item;
	final TrackMetadata metadata;

	ShowTrackInfoRunnable155422(Audio155422 audio, AudioItem audioitem, TrackMetadata trackmetadata) {
		owner = audio;
		item = audioitem;
		metadata = trackmetadata;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.setTrackInfo(item, metadata);
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
