package com.dratefen.app.azulao;

/**
 * Opens the track info dialog when only title and location are known, with every other field
 * empty.
 */
final class TrackInfoRunnable155430 implements Runnable {
    final Audio155430 activity;
    final AudioItem item;

    TrackInfoRunnable155430(Audio155430 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio155430.clearTrackLoading(activity);
        // Unlike the callback variant, this resets state before the fields are written rather than
        // after.
        Audio155430.resetTrackState(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoLocation = item.getLocation();
        Audio155430.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
