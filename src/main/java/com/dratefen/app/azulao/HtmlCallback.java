package com.dratefen.app.azulao;

/**
 * Receives the status page of a live stream and passes it to the activity with the item it was
 * fetched for.
 */
final class HtmlCallback implements AdLoadListener {

    final Audio155443 activity;
    final AudioItem item;

    HtmlCallback(Audio155443 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onAdResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void onAdError(String source, int code) {
        // Codes -1 and -3 remember the source, so the next request shows the item without a fetch.
        switch (code) {
            case -1:
            case -3:
                activity.lastHtml = source;
                break;
        }
        activity.showTrackInfo(item, TrackMetadata.empty());
    }
}
