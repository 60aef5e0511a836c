package com.dratefen.app.azulao;

import android.view.View;

final class ToggleVisibilityRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        if (audio.currentTimeView != null)
        {
            if (audio.blinkVisible)
            {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else
            {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flips blinkVisible each run. The view was made VISIBLE when blinkVisible was true and
            // INVISIBLE otherwise, so repeated runs make it blink.
            audio.blinkVisible = !audio.blinkVisible;
        }
    }

    ToggleVisibilityRunnable(Audio155425 audio1)
    {
        audio = audio1;
    }

    final Audio155425 audio;
}
