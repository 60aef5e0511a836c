/*
 * Makes Audio155424's current-time view blink: each run applies blinkVisible as visible or
 * invisible and then inverts it, and it does nothing while the view is null.
 */
package com.dratefen.app.azulao;

import android.view.View;

final class BlinkIndicatorRunnable2 implements Runnable {
	final Audio155424 owner;

	BlinkIndicatorRunnable2(Audio155424 audio) {
		owner = audio;
	}

	public final void run() {
		if (owner.timeCurrentView != null) {
			if (owner.blinkVisible) {
				owner.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				owner.timeCurrentView.setVisibility(View.INVISIBLE);
			}

			// toggle for the next run
			owner.blinkVisible = !owner.blinkVisible;
		}
	}
}
