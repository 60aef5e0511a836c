/*
 * Receives the outcome of a load for one item: a result goes with the item to showTrackInfo, an
 * error with code -3 or -1 stores its html on the activity, and other codes change nothing.
 */
package com.dratefen.app.azulao;

final class ErrorCallback implements AdLoadListener {
	final Audio155440 activity;
	final AudioItem item;

	ErrorCallback(final Audio155440 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * A successful result is handed to showTrackInfo together with the item.
	 */
	public final void onAdResult(final TrackMetadata result) {
		activity.showTrackInfo(
				item, result);
	}

	public final void onAdError(final String html, final int errorCode) {
		final String message = "onError: " + errorCode + " for: " + html;
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastHtml = html;
			break;
		}
	}
}
