package com.dratefen.app.azulao;

final class ToggleVisibilityRunnable3
    implements Runnable
{
    final Audio155431 activity;

    ToggleVisibilityRunnable3(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void run()
    {
        boolean flag = false;
        // With no time view, neither the visibility nor the flag changes.
        if (activity.currentTimeView != null)
        {
            // Each run flips the time view between visible and invisible
            if (activity.currentTimeVisible)
                activity.currentTimeView.setVisibility(0);
            else
                activity.currentTimeView.setVisibility(4);
            Audio155431 audio155431 = activity;
            if (!activity.currentTimeVisible)
                flag = true;
            // The flag is stored negated, so the next run does the opposite.
            audio155431.currentTimeVisible = flag;
        }
    }
}
