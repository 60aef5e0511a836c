/*
 * On dialog cancel, calls cancel(true) on Audio155427's currentTask, clears pendingItem and
 * currentTask, and removes dialog 3; with no task running it does nothing.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTrackLoadListener implements DialogInterface.OnCancelListener {
    final Audio155427 activity;

    CancelTrackLoadListener(Audio155427 activity2) {
        activity = activity2;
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
