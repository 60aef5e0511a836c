/*
 * Runs once track info for an item arrives. It removes dialog 3 and clears currentTask, fills
 * Audio155430's track-info fields from the item and the info, then shows dialog 2. When info is
 * null, artist, album and year become empty strings.
 */
package com.dratefen.app.azulao;

final class TrackInfoCallback155430 implements TrackInfoCallback9 {
    final Audio155430 activity;
    final AudioItem item;

    TrackInfoCallback155430(Audio155430 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackInfoTitle = item.getTitle();
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // ScrollToOffsetTask155430 reads this offset when it runs, so the new info scrolls from
        // the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
