package com.dratefen.app.azulao;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo, just as the OK button does.
 */
final class TrackInfoCancelListener155420 implements DialogInterface.OnCancelListener {

    final Audio155420 activity;

    TrackInfoCancelListener155420(Audio155420 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
