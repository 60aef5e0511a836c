/*
 * Passes a lookup result for its item to postTrackInfo; on error it stores the source in
 * lastBadHtml only for the no-page and not-status codes and ignores all others.
 */
package com.dratefen.app.azulao;

final class TrackLoadListener2 implements AdLoadListener {

    final Audio155418 activity;
    final AudioItem item;

    TrackLoadListener2(Audio155418 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onAdResult(TrackMetadata metadata) {
        Audio155418.postTrackInfo(activity, item, metadata);
    }

    @Override
    public void onAdError(String source, int code) {
        switch (code) {
            case HtmlFetcher.ERROR_NO_PAGE:
            case HtmlFetcher.ERROR_NOT_STATUS:
                activity.lastBadHtml = source;
                break;
        }
    }
}
