package com.dratefen.app.azulao;

/**
 * Applies fetched stream metadata to the item, opens the track info dialog, then calls
 * setTrackTitle with the item's URI.
 */
final class TrackLoadTask implements Runnable {
    final Audio155430 activity;
    final AudioItem item;
    final TrackMetadata info;

    TrackLoadTask(Audio155430 activity2, AudioItem item2, TrackMetadata info2) {
        activity = activity2;
        item = item2;
        info = info2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.fillTrackInfo(item, this.info);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.setTrackTitle(item.getUri());
    }
}
