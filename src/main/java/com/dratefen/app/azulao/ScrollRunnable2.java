/*
 * When run, scrolls the ScrollView to x 0 and to the screen's trackInfoScrollY, reading that value
 * at run time rather than at construction.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollRunnable2
    implements Runnable
{

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    ScrollRunnable2(Audio155424 audio1, ScrollView scrollview)
    {
        audio = audio1;
        scrollView = scrollview;
    }

    final Audio155424 audio;
    final ScrollView scrollView;
}
