/*
 * When the progress dialog is cancelled, stops the running track-info task and undoes its UI: the
 * scroll is reset, progress hidden and dialog 3 removed.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class AudioPlayerACancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio155437 player;

    AudioPlayerACancelTaskListener(Audio155437 p) {
        player = p;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task, cancelling changes nothing.
        if (player.infoTask != null) {
            player.infoTask.cancel(true);
            Audio155437.resetTrackInfoScroll(player);
            player.hideProgress();
            player.removeDialog(3);
        }
    }
}
