/*
 * Removes Audio155431's dialog 3 and shows a long toast with the unable_to_get_track_info string
 * when track info cannot be obtained.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class UnableToGetInfoRunnable2
    implements Runnable
{
    final Audio155431 activity;

    UnableToGetInfoRunnable2(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
