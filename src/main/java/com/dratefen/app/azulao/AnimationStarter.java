/*
 * Starts a stored animation on a view when run. The view is held weakly so a pending run does not
 * keep it alive, and the run is skipped once the view is collected or GONE.
 */
package com.dratefen.app.azulao;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public AnimationStarter(final View view, final Animation animation)
	{
		viewRef = new WeakReference<>(view);
		this.animation = animation;
	}
	
    @Override
	public final void run()
	{
		final View view = viewRef.get();
		final Animation an = animation;
		if ((view != null) && (an != null) 
			&& (view.getVisibility() != View.GONE))
		{
			view.startAnimation(an);
		}
	}
}
