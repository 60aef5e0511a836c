package com.dratefen.app.azulao;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
	final Audio155440 activity;

	BlinkRunnable3(final Audio155440 activity) {
		this.activity = activity;
	}

	/**
	 * Each run flips the label between visible and invisible, so repeated posts make it blink;
	 * blinkVisible holds the phase.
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
