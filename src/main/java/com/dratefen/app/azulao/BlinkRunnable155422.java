package com.dratefen.app.azulao;

import android.view.View;

/**
 * The progress ticker's callback: each run flips the visibility of the elapsed time, so that it
 * blinks while paused.
 */
final class BlinkRunnable155422 implements Runnable {
	final Audio155422 owner;

	BlinkRunnable155422(Audio155422 audio) {
		owner = audio;
	}

	public final void run() {
		if (owner.timeCurrentView != null) {
			owner.timeCurrentView.setVisibility(owner.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			// toggle for the next run
			owner.blinkVisible = !owner.blinkVisible;
		}
	}
}
