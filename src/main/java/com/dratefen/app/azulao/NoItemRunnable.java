package com.dratefen.app.azulao;

import android.widget.Toast;

/**
 * Closes dialog 3 when there is no track to look up, and says so in a long toast.
 */
final class NoItemRunnable implements Runnable {

    final Audio155443 activity;

    NoItemRunnable(Audio155443 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
