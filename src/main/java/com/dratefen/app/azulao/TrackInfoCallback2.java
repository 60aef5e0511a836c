/*
 * Receives looked-up track info for one item: it closes dialog 3, drops the task reference, fills
 * the activity's track-info fields from the item and the info, resets the saved scroll, clears the
 * pending item and opens dialog 2.
 */
package com.dratefen.app.azulao;

final class TrackInfoCallback2 implements TrackInfoCallback9 {

    final Audio155418 activity;
    final AudioItem item;

    TrackInfoCallback2(Audio155418 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio155418.clearTrackInfoTask(activity);

        activity.trackInfoTitle = item.getTitle();
        // With null info, artist, album and year become empty strings, never null.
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

        // Every trackInfo field is assigned before resetTrackInfoScroll runs and dialog 2
        // opens.
        Audio155418.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio155418.clearGettingTrackItem(activity);
        activity.showDialog(2);
    }
}
