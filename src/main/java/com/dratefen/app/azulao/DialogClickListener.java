/*
 * Clears showingTrackInfo on any button click of its dialog; the which argument is ignored, so
 * every button has the same effect.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    final Audio155417 activity;

    DialogClickListener(Audio155417 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
