/*
 * When the attached dialog is cancelled, cancels Audio155431's current task and clears
 * currentTask, pendingItem and dialog 3; with no current task, it does nothing.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class TaskCancelListener2
    implements android.content.DialogInterface.OnCancelListener
{
    final Audio155431 activity;

    TaskCancelListener2(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if (activity.currentTask != null)
        {
            // cancel(true) also allows the task's running thread to be interrupted, not just
            // flagged as cancelled.
            activity.currentTask.cancel(true);
            activity.currentTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
