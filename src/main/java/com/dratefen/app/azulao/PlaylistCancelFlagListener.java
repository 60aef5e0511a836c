/*
 * Clears the activity's showingTrackInfo flag when a dialog it listens to is cancelled.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class PlaylistCancelFlagListener implements DialogInterface.OnCancelListener
{
	private final Audio155434 audio;
	
	PlaylistCancelFlagListener(Audio155434 activity)
	{
		this.audio= activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		this.audio.showingTrackInfo= false;
	}
}
