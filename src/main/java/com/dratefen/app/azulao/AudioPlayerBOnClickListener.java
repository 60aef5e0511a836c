/*
 * Clears the player's showingTrackInfo flag when any button of a dialog using this listener is
 * pressed, whichever button it is.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class AudioPlayerBOnClickListener implements DialogInterface.OnClickListener {
    final Audio155439 player;

    AudioPlayerBOnClickListener(Audio155439 p) {
        player = p;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        player.showingTrackInfo = false;
    }
}
