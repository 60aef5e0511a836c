/*
 * Clears showingTrackInfo on any button click of its dialog; the which argument is ignored, so
 * every button has the same effect.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {

    final Audio155418 activity;

    DialogClickListener2(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
