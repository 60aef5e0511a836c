package com.dratefen.app.azulao;

final class ErrorCallback155441 implements AdLoadListener {
	final Audio155441 activity;
	final AudioItem item;

	ErrorCallback155441(final Audio155441 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * A live stream's status page is shown in the track info dialog.
	 */
	public final void onAdResult(final TrackMetadata result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * No page (-1) and not a status page (-3) are remembered in lastHtml, so the next request
	 * shows the track info without fetching; an unreachable server is tried again.
	 */
	public final void onAdError(final String html, final int errorCode) {
		if (errorCode == -1 || errorCode == -3) {
			activity.lastHtml = html;
		}
	}
}
