/*
 * Cancelling the progress dialog cancels the screen's pending task, forgets the task and its
 * pending item, and removes the dialog; without a pending task nothing changes.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class ProgressCancelListener155443 implements DialogInterface.OnCancelListener {

    final Audio155443 activity;

    ProgressCancelListener155443(Audio155443 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
