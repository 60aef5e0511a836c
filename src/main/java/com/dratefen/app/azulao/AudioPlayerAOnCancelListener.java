/*
 * Clears the player's showingTrackInfo flag when a dialog using this listener is cancelled, for
 * example with the back key.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class AudioPlayerAOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio155437 player;

    AudioPlayerAOnCancelListener(Audio155437 p) {
        player = p;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        player.showingTrackInfo = false;
    }
}
