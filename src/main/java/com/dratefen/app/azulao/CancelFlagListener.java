/*
 * Clears the activity's showingTrackInfo flag when a dialog it listens to is cancelled.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener
{
	private final Audio155432 audio;
	
	CancelFlagListener(Audio155432 activity)
	{
		this.audio= activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		this.audio.showingTrackInfo= false;
	}
}
