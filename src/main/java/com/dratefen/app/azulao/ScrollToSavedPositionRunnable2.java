/*
 * Scrolls the given view back to Audio155423's stored infoScrollY, always at horizontal offset
 * zero, whenever it is run.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class ScrollToSavedPositionRunnable2 implements Runnable {
	final Audio155423 owner;

	final ScrollView scrollView;

	ScrollToSavedPositionRunnable2(Audio155423 audio, ScrollView view) {
		owner = audio;
		scrollView = view;
	}

	public final void run() {
		scrollView.scrollTo(0 /* x */, owner.infoScrollY /* y */);
	}
}
