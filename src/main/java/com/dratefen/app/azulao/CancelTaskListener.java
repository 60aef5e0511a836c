/*
 * When its dialog is cancelled, cancels any running track-info task with interruption, resets the
 * activity's track-info state and removes dialog 3; with no task it does nothing.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {

    final Audio155417 activity;

    CancelTaskListener(Audio155417 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.resetTrackInfoState();
            activity.removeDialog(3);
        }
    }
}
