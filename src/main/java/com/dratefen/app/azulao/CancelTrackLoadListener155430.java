/*
 * On dialog cancel, calls cancel(true) on Audio155430's currentTask, clears pendingItem and
 * currentTask, and removes dialog 3; with no task it changes nothing.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTrackLoadListener155430 implements DialogInterface.OnCancelListener {
    final Audio155430 activity;

    CancelTrackLoadListener155430(Audio155430 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
            activity.pendingItem = null;
            activity.currentTask = null;
            activity.removeDialog(3);
        }
    }
}
