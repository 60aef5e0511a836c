/*
 * Cancel handler for the dialog shown while a track info task runs.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogTaskCancelListener implements android.content.DialogInterface.OnCancelListener {
    final Audio155419 owner;

    DialogTaskCancelListener(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        // With a running task, it cancels the task with interruption allowed, clears the pending
        // item and the task reference, then removes dialog 3. With no task, nothing happens.
        if(owner.trackInfoTask != null) {
            owner.trackInfoTask.cancel(true);
            Audio155419.clearGettingTrackItem(owner);
            Audio155419.clearTrackInfoTask(owner);
            owner.removeDialog(3);
        }
    }
}
