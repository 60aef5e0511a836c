/*
 * Clears the player's showingTrackInfo flag when any button of a dialog using this listener is
 * pressed, whichever button it is.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class AudioPlayerAOnClickListener implements DialogInterface.OnClickListener {
    final Audio155437 player;

    AudioPlayerAOnClickListener(Audio155437 p) {
        player = p;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        player.showingTrackInfo = false;
    }
}
