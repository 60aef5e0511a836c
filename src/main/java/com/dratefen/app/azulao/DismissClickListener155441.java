package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class DismissClickListener155441 implements DialogInterface.OnClickListener {
	final Audio155441 activity;

	DismissClickListener155441(final Audio155441 activity) {
		this.activity = activity;
	}

	/**
	 * The OK button closes the track info, so it is not shown again after a rotation.
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showingTrackInfo = false;
	}
}
