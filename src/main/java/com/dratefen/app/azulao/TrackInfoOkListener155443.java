package com.dratefen.app.azulao;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button press of the track info dialog.
 */
final class TrackInfoOkListener155443 implements DialogInterface.OnClickListener {

    final Audio155443 activity;

    TrackInfoOkListener155443(Audio155443 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
