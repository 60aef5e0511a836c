/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * currentTask and pendingItem. The other fields are blanked, and the scroll offset becomes 0.
 */
package com.dratefen.app.azulao;

final class TrackInfoRunnable2 implements Runnable {
    final Audio155427 activity;
    final AudioItem item;

    TrackInfoRunnable2(Audio155427 activity2, AudioItem item2) {
        activity = activity2;
        item = item2;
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
        // For this activity the item's description is stored in trackInfoLocation.
        activity.trackInfoLocation = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
