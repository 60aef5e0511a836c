/*
 * Error path for a track info lookup: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {
    final Audio155419 owner;

    TrackInfoErrorRunnable3(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
