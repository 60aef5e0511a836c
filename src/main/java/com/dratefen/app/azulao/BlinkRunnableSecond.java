package com.dratefen.app.azulao;

import android.view.View;

final class BlinkRunnableSecond implements Runnable {
	final Audio155441 activity;

	BlinkRunnableSecond(final Audio155441 activity) {
		this.activity = activity;
	}

	/**
	 * Each run flips the label between visible and invisible, so repeated posts make it blink;
	 * blinkVisible holds which phase comes next.
	 */
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.blinkVisible) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
