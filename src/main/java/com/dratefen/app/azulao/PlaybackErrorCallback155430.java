/*
 * Receives the outcome of a request for one AudioItem. A result goes to Audio155430.showMetadata
 * with that item. For error types -3 and -1 the returned page is stored in lastPageHtml, and every
 * other error is ignored.
 */
package com.dratefen.app.azulao;

final class PlaybackErrorCallback155430 implements AdLoadListener {
    final Audio155430 activity;
    final AudioItem item;

    PlaybackErrorCallback155430(Audio155430 activity2, AudioItem item2) {
        activity = activity2;
        item = item2;
    }

    @Override
    public final void onAdResult(TrackMetadata metadata) {
        activity.showMetadata(item, metadata);
    }

    @Override
    public final void onAdError(String page, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                activity.lastPageHtml = page;
                return;
            default:
                return;
        }
    }
}
