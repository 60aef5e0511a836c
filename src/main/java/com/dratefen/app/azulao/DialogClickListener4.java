/*
 * Resets Audio155431's showingTrackInfo flag to false when any button of the attached dialog is
 * pressed; the button index is ignored.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogClickListener4
    implements android.content.DialogInterface.OnClickListener
{
    final Audio155431 activity;

    DialogClickListener4(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }
}
