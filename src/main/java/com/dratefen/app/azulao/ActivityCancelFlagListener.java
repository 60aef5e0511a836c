/*
 * Clears the activity's showingTrackInfo flag whenever the dialog this listener is attached to is
 * cancelled.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class ActivityCancelFlagListener implements DialogInterface.OnCancelListener {
	final Audio155426 audio;

	ActivityCancelFlagListener(Audio155426 activity) {
		audio = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}

}
