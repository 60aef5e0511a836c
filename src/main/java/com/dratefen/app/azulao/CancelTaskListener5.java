/*
 * On dialog cancel, cancels any running track info loader, clears it, removes the refresh item and
 * dialog 3; with no loader set, nothing happens.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class CancelTaskListener5 implements DialogInterface.OnCancelListener
{
	private final Audio155432 audio;	
	
	CancelTaskListener5(Audio155432 activity)
	{
		this.audio= activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		if(this.audio.trackInfoLoader!= null)
		{
			this.audio.trackInfoLoader.cancel(true);
			this.audio.clearTrackInfoLoader();
			this.audio.removeRefreshItem();
			this.audio.removeDialog(3);
		}
	}
}
