/*
 * Clears the activity's showingTrackInfo flag when its dialog is cancelled, so track info no
 * longer counts as shown.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio155417 activity;

    DialogCancelListener(Audio155417 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
