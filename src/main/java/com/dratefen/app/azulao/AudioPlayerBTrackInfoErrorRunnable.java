/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained. It touches
 * views, so it must run on the UI thread.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class AudioPlayerBTrackInfoErrorRunnable implements Runnable {
    final Audio155439 player;

    AudioPlayerBTrackInfoErrorRunnable(Audio155439 p) {
        player = p;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
