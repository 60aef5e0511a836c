/*
 * Blinks Audio155432's time label by alternating its visibility on each run, using blinkVisible to
 * decide the current visibility and the next one.
 */
package com.dratefen.app.azulao;

import android.view.View;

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
        // When currentTimeView is null, neither the view nor blinkVisible changes.
        if (activity.currentTimeView != null)
        {
            // Each run flips the time view between visible and invisible
            if (activity.blinkVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            // flag starts false, so blinkVisible is simply inverted: true leaves the view visible
            // and becomes false, and false hides it and becomes true.
            if (!activity.blinkVisible)
                flag = true;
            activity.blinkVisible = flag;
        }
    }
}
