/*
 * Any dialog button click, whatever its index, clears showingTrackInfo on its Audio155424 screen.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogClickListener3
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }

    DialogClickListener3(Audio155424 audio1)
    {
        audio = audio1;
    }

    final Audio155424 audio;
}
