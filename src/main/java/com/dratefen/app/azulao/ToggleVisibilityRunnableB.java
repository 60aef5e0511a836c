package com.dratefen.app.azulao;

final class ToggleVisibilityRunnableB
    implements Runnable
{
    final Audio155432 activity;

    ToggleVisibilityRunnableB(Audio155432 audio155432)
    {
        activity = audio155432;
    }

    @Override
    public final void run()
    {
        boolean flag = false;
        // With no time view, neither the visibility nor the flag changes.
        if (activity.currentTimeView != null)
        {
            // Each run flips the time view between visible and invisible
            if (activity.blinkVisible)
                activity.currentTimeView.setVisibility(0);
            else
                activity.currentTimeView.setVisibility(4);
            Audio155432 audio155432 = activity;
            if (!activity.blinkVisible)
                flag = true;
            // The flag is stored negated, so the next run does the opposite.
            audio155432.blinkVisible = flag;
        }
    }
}
