/*
 * Cancel handler for the track info dialog that only clears the owner's showingTrackInfo flag.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogCancelListener3 implements android.content.DialogInterface.OnCancelListener {
    final Audio155419 owner;

    DialogCancelListener3(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        owner.showingTrackInfo = false;
    }
}
