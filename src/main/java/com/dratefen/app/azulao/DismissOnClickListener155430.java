/*
 * Clears Audio155430's showingTrackInfo flag whenever a button of the dialog this listener is
 * attached to is clicked; nothing else changes.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissOnClickListener155430 implements DialogInterface.OnClickListener {
    final Audio155430 activity;

    DismissOnClickListener155430(Audio155430 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface d, int whichButton) {
        activity.showingTrackInfo = false;
    }
}
