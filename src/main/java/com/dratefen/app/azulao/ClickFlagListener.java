/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog is clicked, whichever
 * button it is.
 */
package com.dratefen.app.azulao;

import android.content.DialogInterface;

final class ClickFlagListener implements DialogInterface.OnClickListener
{
	private final Audio155432 audio;
	
	ClickFlagListener(Audio155432 activity)
	{
		this.audio= activity;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		this.audio.showingTrackInfo= false;
	}
}
