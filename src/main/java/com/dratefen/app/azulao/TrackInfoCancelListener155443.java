package com.dratefen.app.azulao;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo, just as the OK button does.
 */
final class TrackInfoCancelListener155443 implements DialogInterface.OnCancelListener {

    final Audio155443 activity;

    TrackInfoCancelListener155443(Audio155443 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
