/*
 * Shows track info with no looked-up metadata. It clears the running task and pending item, takes
 * title and description from the item, and blanks artist, album, year and shoutcast.
 */
package com.dratefen.app.azulao;

final class TrackInfoRunnable implements Runnable {
    final Audio155419 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio155419 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio155419.clearTrackInfoTask(owner);
        Audio155419.clearGettingTrackItem(owner);
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoExtra = item.getDescription();
        // The scroll offset is reset before dialog 2 is shown, so the new dialog starts at the
        // top.
        Audio155419.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
