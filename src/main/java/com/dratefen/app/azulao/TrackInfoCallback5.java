/*
 * Runs once track info for an item arrives. It removes dialog 3 and clears currentTask, fills
 * Audio155427's track-info fields, then shows dialog 2. A null trackInfo leaves artist, album and
 * year as empty strings.
 */
package com.dratefen.app.azulao;

final class TrackInfoCallback5 implements TrackInfoCallback9 {
    final Audio155427 activity;
    final AudioItem item;

    TrackInfoCallback5(Audio155427 activity, AudioItem item2) {
        this.activity = activity;
        item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // For this activity the item's description is stored in trackInfoLocation.
        activity.trackInfoLocation = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
