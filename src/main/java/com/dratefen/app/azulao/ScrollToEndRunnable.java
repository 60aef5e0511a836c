/*
 * Restores the saved vertical offset trackInfoScrollY on the given scroll view, reading the offset
 * when it runs.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {
	final Audio155425 audio;
	final ScrollView scrollView;

	ScrollToEndRunnable(Audio155425 activity, ScrollView sv) {
		audio = activity;
		scrollView = sv;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
