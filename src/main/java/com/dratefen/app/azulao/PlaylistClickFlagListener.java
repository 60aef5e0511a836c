/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog is clicked, whichever
 * button it is.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class PlaylistClickFlagListener implements DialogInterface.OnClickListener
{
	private final Audio155434 audio;
	
	PlaylistClickFlagListener(Audio155434 activity)
	{
		this.audio= activity;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		this.audio.showingTrackInfo= false;
	}
}
