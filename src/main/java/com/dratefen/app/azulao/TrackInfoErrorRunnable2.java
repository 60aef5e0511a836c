/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * track-info fields untouched.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {

    final Audio155418 activity;

    TrackInfoErrorRunnable2(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
