/*
 * On dialog cancel, cancels the pending track-info task with interruption, clears the pending item
 * and the task reference through the activity's static helpers and removes dialog 3; does nothing
 * when no task is set.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {

    final Audio155418 activity;

    CancelTaskListener2(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio155418.clearGettingTrackItem(activity);
            Audio155418.clearTrackInfoTask(activity);
            activity.removeDialog(3);
        }
    }
}
