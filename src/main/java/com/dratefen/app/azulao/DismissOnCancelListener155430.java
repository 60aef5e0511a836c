/*
 * Clears Audio155430's showingTrackInfo flag whenever the dialog this listener is registered on is
 * cancelled; nothing else is changed.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissOnCancelListener155430 implements DialogInterface.OnCancelListener {
    final Audio155430 activity;

    DismissOnCancelListener155430(Audio155430 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        activity.showingTrackInfo = false;
    }
}
