/*
 * Restores the track-info scroll view to Audio155422's saved vertical offset infoScrollY, with the
 * horizontal offset fixed at zero.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToSavedPositionRunnable implements Runnable {
	final Audio155422 owner;

	final ScrollView scrollView;

	ScrollToSavedPositionRunnable(Audio155422 audio, ScrollView view) {
		owner = audio;
		scrollView = view;
	}

	public final void run() {
		scrollView.scrollTo(0 /* x */, owner.infoScrollY /* y */);
	}
}
