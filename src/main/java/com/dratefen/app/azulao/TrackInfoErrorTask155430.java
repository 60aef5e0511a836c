/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; currentTask and
 * pendingItem are left as they are.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class TrackInfoErrorTask155430 implements Runnable {
    final Audio155430 activity;

    TrackInfoErrorTask155430(Audio155430 activity2) {
        activity = activity2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
