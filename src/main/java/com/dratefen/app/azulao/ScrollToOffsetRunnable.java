/*
 * Scrolls the given view to trackInfoScrollY, with the value read at run time rather than at
 * construction.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToOffsetRunnable implements Runnable {
	final Audio155426 audio;
	final ScrollView scrollView;

	ScrollToOffsetRunnable(Audio155426 activity, ScrollView sv) {
		audio = activity;
		scrollView = sv;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}

}
