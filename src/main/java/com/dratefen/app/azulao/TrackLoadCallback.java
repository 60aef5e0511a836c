/*
 * Passes a loaded result for the item to showTrackInfo, and on error code -3 or -1 records the
 * failing url in lastBadHtml.
 */
package com.dratefen.app.azulao;

final class TrackLoadCallback implements AdLoadListener {
	final Audio155426 audio;
	final AudioItem item;

	TrackLoadCallback(Audio155426 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onAdResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onAdError(final String url, final int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		// Every other error code is ignored.
		default:
			break;
		}
	}
}
