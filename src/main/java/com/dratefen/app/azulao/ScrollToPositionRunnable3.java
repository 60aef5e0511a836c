/*
 * Scrolls the given ScrollView to Audio155431's stored trackInfoScrollY offset, always at
 * horizontal position 0, each time the runnable runs.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3
    implements Runnable
{
    final Audio155431 activity;
    final ScrollView view;

    ScrollToPositionRunnable3(Audio155431 audio155431, ScrollView scrollview)
    {
        activity = audio155431;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
