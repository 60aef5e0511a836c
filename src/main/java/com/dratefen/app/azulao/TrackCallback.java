/*
 * Receives the outcome of a track metadata load for one item. A result is passed to
 * Audio155419.onTrackMetadataLoaded.
 */
package com.dratefen.app.azulao;

final class TrackCallback implements AdLoadListener {
    final Audio155419 owner;
    final AudioItem item;

    TrackCallback(Audio155419 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onAdResult(TrackMetadata result) {
        Audio155419.onTrackMetadataLoaded(owner, item, result);
    }

    @Override
    public final void onAdError(String source, int code) {
        // Only ERROR_NOT_STATUS and ERROR_NO_PAGE store the source as owner.lastFailedUrl; other
        // codes are ignored.
        switch(code) {
        default:
            return;

        case HtmlFetcher.ERROR_NOT_STATUS: 
        case HtmlFetcher.ERROR_NO_PAGE: 
            owner.lastFailedUrl = source;
            return;
        }
    }
}
