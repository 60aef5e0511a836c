package com.dratefen.app.azulao;

/**
 * Shows track info for an item using metadata it was handed, then sets the title from the item's
 * title.
 */
final class TrackPlayRunnable implements Runnable {

    final Audio155418 activity;
    final AudioItem item;
    final TrackMetadata track;

    TrackPlayRunnable(Audio155418 activity, AudioItem item, TrackMetadata track) {
        this.activity = activity;
        this.item = item;
        this.track = track;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio155418.setTrackInfo(activity, item, track);
        Audio155418.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        activity.setTrackTitle(item.getTitle());
    }
}
