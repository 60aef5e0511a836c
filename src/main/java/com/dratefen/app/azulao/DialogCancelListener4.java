/*
 * When the dialog is cancelled, this clears showingTrackInfo on its Audio155424 screen.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogCancelListener4
    implements DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    DialogCancelListener4(Audio155424 audio1)
    {
        audio = audio1;
    }

    final Audio155424 audio;
}
