/*
 * Opens track info for an item without looked-up metadata: it closes dialog 3, drops the task and
 * pending item, fills title and description from the item with the other fields blank, resets the
 * saved scroll and opens dialog 2.
 */
package com.dratefen.app.azulao;

final class TrackInfoUpdater2 implements Runnable {

    final Audio155418 activity;
    final AudioItem item;

    TrackInfoUpdater2(Audio155418 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio155418.clearTrackInfoTask(activity);
        // Here the pending item is cleared before the fields are filled, not after.
        Audio155418.clearGettingTrackItem(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Audio155418.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
