/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dratefen.app.azulao;

import android.widget.Toast;

final class ShowPlaylistInfoErrorTask implements Runnable
{
	private final Audio155434 audio;
	
	ShowPlaylistInfoErrorTask(Audio155434 activity)
	{
		this.audio= activity;
	}
	
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
