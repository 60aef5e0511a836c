/*
 * Clears Audio155427's showingTrackInfo flag whenever a button of the dialog this listener is
 * attached to is clicked.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
    final Audio155427 activity;

    DismissOnClickListener(Audio155427 activity2) {
        activity = activity2;
    }

    @Override
    public final void onClick(DialogInterface d, int whichButton) {
        activity.showingTrackInfo = false;
    }
}
