/*
 * Opens track info for an item without looked-up metadata: after closing dialog 3 and resetting
 * state, only title and description come from the item, while artist, album, year and shoutcast
 * are blank.
 */
package com.dratefen.app.azulao;

final class TrackInfoUpdater implements Runnable {

    final Audio155417 activity;
    final AudioItem item;

    TrackInfoUpdater(Audio155417 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
