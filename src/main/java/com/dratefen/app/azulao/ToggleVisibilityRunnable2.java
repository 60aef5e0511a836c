package com.dratefen.app.azulao;

import android.view.View;

/**
 * Flips currentTimeView between visible and invisible on each run. It does not reschedule itself.
 */
final class ToggleVisibilityRunnable2 implements Runnable {
	final Audio155426 audio;

	ToggleVisibilityRunnable2(Audio155426 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		// A missing view leaves blinkVisible unchanged.
		if (audio.currentTimeView == null) {
			return;
		}
		if (audio.blinkVisible) {
			audio.currentTimeView.setVisibility(View.VISIBLE);
		} else {
			audio.currentTimeView.setVisibility(View.INVISIBLE);
		}
		audio.blinkVisible = !audio.blinkVisible;
	}

}
