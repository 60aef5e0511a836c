/*
 * Button handler for the track info dialog that clears showingTrackInfo whichever button index is
 * pressed.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogOkListener implements android.content.DialogInterface.OnClickListener {
    final Audio155419 owner;

    DialogOkListener(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        owner.showingTrackInfo = false;
    }
}
