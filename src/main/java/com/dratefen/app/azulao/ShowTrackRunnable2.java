package com.dratefen.app.azulao;

final class ShowTrackRunnable2 implements Runnable {
	final Audio155440 activity;
	final AudioItem item;
	final TrackMetadata trackInfo;

	ShowTrackRunnable2(final Audio155440 activity,
			final AudioItem item,
			final TrackMetadata meta) {
		this.activity = activity;
		this.item = item;
		this.trackInfo = meta;
	}

	/**
	 * Replaces dialog 3 with dialog 2 showing the given metadata, then sets the track title
	 * to the item's title.
	 */
	public final void run() {
		activity.removeDialog(3);
		activity.setTrackInfo(item,
				trackInfo);
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		activity.setTrackTitle(item.getTitle());
	}
}
