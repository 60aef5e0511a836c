/*
 * Replaces dialog 3 with dialog 2 for the second activity: applies the given metadata, resets the
 * info views, marks the dialog as shown, then starts loading track info for the item's URI.
 */
package com.dratefen.app.azulao;

final class ShowTrackRunnableSecond implements Runnable {
	final Audio155441 activity;
	final AudioItem item;
	final TrackMetadata trackInfo;

	ShowTrackRunnableSecond(final Audio155441 activity,
			final AudioItem item,
			final TrackMetadata meta) {
		this.activity = activity;
		this.item = item;
		this.trackInfo = meta;
	}

	public final void run() {
		activity.removeDialog(3);
		Audio155441.applyTrackInfo(activity, item,
				trackInfo);
		Audio155441.resetTrackInfoViews(
				activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Audio155441.loadTrackInfo(
				activity, item.getUri());
	}
}
