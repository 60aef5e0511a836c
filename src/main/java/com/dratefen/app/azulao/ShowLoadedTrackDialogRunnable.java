package com.dratefen.app.azulao;

final class ShowLoadedTrackDialogRunnable implements Runnable {
	final Audio155424 owner;

	final TrackMetadata callback;
	final AudioItem item;

	ShowLoadedTrackDialogRunnable(Audio155424 audio, AudioItem audioitem, TrackMetadata trackinfo) {
		owner = audio;
		item = audioitem;
		callback = trackinfo;
	}

	/**
	 * Swaps dialog 3 for dialog 2. showingTrackInfo is set before showDialog, which builds the
	 * dialog straight away.
	 */
	public final void run() {
		owner.removeDialog(3 /* id */);

		Audio155424.access$3200(owner, item, callback);
		Audio155424.access$4600(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2 /* id */);
		Audio155424.access$4100(owner, item.getHash());
	}
}
