/*
 * Clears Audio155427's showingTrackInfo flag whenever the dialog this listener is registered on is
 * cancelled; nothing else changes.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio155427 activity;

    DismissOnCancelListener(Audio155427 activity2) {
        activity = activity2;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        activity.showingTrackInfo = false;
    }
}
