/*
 * Passes a loader's result for one item to the owner's track-info display; on the two listed
 * HtmlFetcher page errors it records the failing source, and it ignores any other error code.
 */
package com.dratefen.app.azulao;

final class LoadErrorListener implements AdLoadListener {
	final Audio155423 owner;

	final AudioItem item;

	LoadErrorListener(Audio155423 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onAdResult(TrackMetadata trackinfo) {
		owner.showLoadedTrackInfo(item, trackinfo);
	}

	@Override
	public final void onAdError(String strSource, int nError) {
		switch (nError) {
		case HtmlFetcher.ERROR_NO_PAGE:
		case HtmlFetcher.ERROR_NOT_STATUS:
			owner.lastErrorSource = strSource;
			break;
		}
	}
}
