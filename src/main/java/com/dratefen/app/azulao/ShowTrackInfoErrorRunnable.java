/*
 * Tells the user that track info could not be fetched, as a long toast that uses the Audio155424
 * screen as its context.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ShowTrackInfoErrorRunnable(Audio155424 audio1)
    {
        audio = audio1;
    }

    final Audio155424 audio;
}
