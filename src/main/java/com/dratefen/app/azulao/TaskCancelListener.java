package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class TaskCancelListener
    implements DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // Only with a running task: it is cancelled with interruption allowed, then the task
        // and item are cleared, and dialog 3 is removed.
        if (audio.currentTask != null)
        {
            audio.currentTask.cancel(true);
            audio.currentTask = null;
            audio.pendingItem = null;
            audio.removeDialog(3);
        }
    }

    TaskCancelListener(Audio155424 audio1)
    {
        audio = audio1;
    }

    final Audio155424 audio;
}
