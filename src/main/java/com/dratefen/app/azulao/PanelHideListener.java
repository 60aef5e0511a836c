/*
 * Animation listener bound to one SlidingPanel that sets it to View.GONE when the animation ends
 * and ignores start and repeat events. The panel therefore stays visible, and keeps its layout
 * space, for the whole run of the animation.
 */
package com.dratefen.app.azulao;

import android.view.View;
import android.view.animation.Animation;

final class PanelHideListener implements Animation.AnimationListener {
    final SlidingPanel panel;

    PanelHideListener(final SlidingPanel slidingPanel) {
        super();
        this.panel = slidingPanel;
    }

    @Override
    public final void onAnimationStart(final Animation animation) {

    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {

    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        this.panel.setVisibility(View.GONE);
    }
}
