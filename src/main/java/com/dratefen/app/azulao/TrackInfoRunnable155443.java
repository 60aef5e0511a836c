package com.dratefen.app.azulao;

/**
 * Closes dialog 3 and opens dialog 2 with the item and the stream's status page.
 */
final class TrackInfoRunnable155443 implements Runnable {
    final Audio155443 activity;
    final AudioItem item;
    final TrackMetadata metadata;

    TrackInfoRunnable155443(Audio155443 activity, AudioItem item, TrackMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, metadata);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
