/*
 * On dialog cancel, cancels any running track info loader, nulls it and gettingTrackInfo, and
 * removes dialog 3; with no loader set, nothing happens.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class PlaylistCancelTaskListener implements DialogInterface.OnCancelListener
{
	private final Audio155434 audio;	
	
	PlaylistCancelTaskListener(Audio155434 activity)
	{
		this.audio= activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		if(this.audio.trackInfoLoader!= null)
		{
			this.audio.trackInfoLoader.cancel(true);
			this.audio.trackInfoLoader= null;
			this.audio.gettingTrackInfo= null;
			this.audio.removeDialog(3);
		}
	}
}
