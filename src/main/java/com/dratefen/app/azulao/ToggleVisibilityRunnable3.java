/*
 * Blinks Audio155431's current time label: each run shows or hides the view according to
 * currentTimeVisible, then inverts that flag for the next run.
 */
package com.dratefen.app.azulao;

import android.view.View;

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
        boolean nextVisible = false;
        // With no time view, the flag is not flipped either, so blinking resumes from the same
        // phase.
        if (activity.currentTimeView != null)
        {
            // Each run flips the time view between visible and invisible
            if (activity.currentTimeVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            // Because nextVisible starts false, this negates the flag. A run with true shows the
            // view and stores false, so the next run hides it.
            if (!activity.currentTimeVisible)
                nextVisible = true;
            activity.currentTimeVisible = nextVisible;
        }
    }
}
