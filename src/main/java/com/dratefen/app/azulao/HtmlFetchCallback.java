package com.dratefen.app.azulao;

/**
 * Receives the status page of a live stream and passes it to the activity with the item it was
 * fetched for.
 */
final class HtmlFetchCallback implements AdLoadListener {

    final Audio155420 activity;
    final AudioItem item;

    HtmlFetchCallback(Audio155420 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onAdResult(TrackMetadata metadata) {
        activity.showTrackMetadata(item, metadata);
    }

    @Override
    public void onAdError(String source, int code) {
        // Codes -1 and -3 remember the source, so the next request shows the item without a fetch.
        switch (code) {
            case HtmlFetcher.ERROR_NO_PAGE:
            case HtmlFetcher.ERROR_NOT_STATUS:
                activity.lastHtml = source;
                break;
        }
        activity.showTrackMetadata(item, TrackMetadata.empty());
    }
}
