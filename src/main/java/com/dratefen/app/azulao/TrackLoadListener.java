package com.dratefen.app.azulao;

/**
 * Receives the load outcome for one playlist item and passes a successful result to the activity.
 */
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
        String errorMsg = "onError: " + code + " for: " + source;
        // Only codes -1 and -3 store the source in lastHtml. Every other code is dropped.
        switch (code) {
            case -1:
            case -3:
                activity.lastHtml = source;
                break;
        }
    }
}
