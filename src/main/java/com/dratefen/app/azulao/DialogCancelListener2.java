/*
 * Clears the activity's showingTrackInfo flag when its dialog is cancelled, so track info no
 * longer counts as shown.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio155418 activity;

    DialogCancelListener2(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
