/*
 * Forwards a lookup result for its item to applyMetadata; on error it records the source in
 * lastHtml only for the no-page and not-status codes, ignoring every other code.
 */
package com.dratefen.app.azulao;

final class TrackLoadListener implements AdLoadListener {

    final Audio155417 activity;
    final AudioItem item;

    TrackLoadListener(Audio155417 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onAdResult(TrackMetadata metadata) {
        activity.applyMetadata(item, metadata);
    }

    @Override
    public void onAdError(String source, int code) {
        switch (code) {
            case HtmlFetcher.ERROR_NO_PAGE:
            case HtmlFetcher.ERROR_NOT_STATUS:
                activity.lastHtml = source;
                break;
        }
    }
}
