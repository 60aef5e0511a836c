/*
 * Closes dialog 3 and reports in a long toast that the track info could not be got; unlike the
 * metadata callback, it opens no dialog 2.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class MetadataFailureRunnable implements Runnable {

    final Audio155443 activity;
    final AudioItem item;

    MetadataFailureRunnable(Audio155443 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
