/*
 * When the progress dialog is cancelled, stops the running track-info task and undoes its UI: the
 * scroll is reset, refresh progress hidden and dialog 3 removed.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class AudioPlayerBCancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio155439 player;

    AudioPlayerBCancelTaskListener(Audio155439 p) {
        player = p;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task, cancelling changes nothing.
        if (player.trackInfoTask != null) {
            player.trackInfoTask.cancel(true);
            player.resetTrackInfoScroll();
            player.hideRefreshProgress();
            player.removeDialog(3);
        }
    }
}
