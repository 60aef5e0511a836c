/*
 * Shows loaded metadata for an item on the Audio155419 screen by swapping dialog 3 for dialog 2.
 * It resets the scroll and sets showingTrackInfo first.
 */
package com.dratefen.app.azulao;

final class TrackLoadedRunnable implements Runnable {
    final Audio155419 owner;
    final AudioItem item;
    final TrackMetadata callback;

    TrackLoadedRunnable(Audio155419 audio, AudioItem audioitem, TrackMetadata result) {
        owner = audio;
        item = audioitem;
        callback = result;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio155419.showTrackMetadata(owner, item, callback);
        Audio155419.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The title is set from the item's URI after the dialog is requested.
        Audio155419.setTrackTitle(owner, item.getUri());
    }
}
