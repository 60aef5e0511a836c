/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * currentTask and pendingItem. Artist, album, year and shoutcast are blanked and the scroll offset
 * reset to 0.
 */
package com.dratefen.app.azulao;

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
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
