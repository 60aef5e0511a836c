package com.dratefen.app.azulao;

import android.view.View;

final class ToggleVisibilityRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        boolean flag = false;
        if (audio.currentTimeView != null)
        {
            if (audio.busy)
            {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else
            {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flips busy each run. The view was made VISIBLE (0) when busy was true and INVISIBLE
            // (4) otherwise, so repeated runs make it blink.
            audio.busy = !audio.busy ? true : flag;
        }
    }

    ToggleVisibilityRunnable(Audio155425 audio1)
    {
        audio = audio1;
    }

    final Audio155425 audio;
}
