package com.dratefen.app.azulao;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button press of the track info dialog.
 */
final class TrackInfoOkListener155420 implements DialogInterface.OnClickListener {

    final Audio155420 activity;

    TrackInfoOkListener155420(Audio155420 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
