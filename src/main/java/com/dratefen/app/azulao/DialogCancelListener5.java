/*
 * Resets Audio155431's showingTrackInfo flag to false whenever the dialog this listener is
 * attached to is cancelled rather than closed by a button.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DialogCancelListener5
    implements android.content.DialogInterface.OnCancelListener
{
    final Audio155431 activity;

    DialogCancelListener5(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }
}
