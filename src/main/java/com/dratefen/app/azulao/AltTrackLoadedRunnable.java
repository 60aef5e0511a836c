/*
 * Replaces dialog 3 with dialog 2 for a track whose metadata arrived on an Audio155420 screen. It
 * stores the item and metadata, marks track info as showing, and finally sets the screen title
 * from the item's title.
 */
package com.dratefen.app.azulao;

final class AltTrackLoadedRunnable implements Runnable {
    final Audio155420 owner;
    final AudioItem item;
    final TrackMetadata callback;

    AltTrackLoadedRunnable(Audio155420 audio, AudioItem audioitem, TrackMetadata result) {
        owner = audio;
        item = audioitem;
        callback = result;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setTrackInfo(item, callback);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        owner.setTrackTitle(item.getTitle());
    }
}
