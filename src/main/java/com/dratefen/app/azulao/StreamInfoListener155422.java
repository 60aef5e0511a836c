package com.dratefen.app.azulao;

/**
 * Receives a live stream's status page: shows it in the track info dialog, or keeps the URI of a
 * page that failed, so that it is not fetched again.
 */
final class StreamInfoListener155422 implements AdLoadListener {
	final Audio155422 owner;
	final AudioItem item;

	StreamInfoListener155422(Audio155422 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	public final void onAdResult(TrackMetadata metadata) {
		owner.showLoadedTrackInfo(item, metadata);
	}

	public final void onAdError(String uri, int code) {
		// No page (-1) and not a status page (-3) are kept; an unreachable server is tried again.
		if (code == HtmlFetcher.ERROR_NO_PAGE || code == HtmlFetcher.ERROR_NOT_STATUS) {
			owner.lastBadHtml = uri;
		}
	}
}
