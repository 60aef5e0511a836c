/*
 * A click on any button of the dialog, whatever its index, clears the activity's showingTrackInfo
 * flag.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissClickListener2 implements DialogInterface.OnClickListener {
	final Audio155440 activity;

	DismissClickListener2(final Audio155440 activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showingTrackInfo = false;
	}
}
