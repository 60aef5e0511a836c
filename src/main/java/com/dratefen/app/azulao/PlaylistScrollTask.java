/*
 * Scrolls the view to x 0 and the activity's trackInfoScrollY, read when the task runs, not when
 * built.
 */
package com.dratefen.app.azulao;

import android.widget.ScrollView;

final class PlaylistScrollTask implements Runnable
{
	private final Audio155434 audio;
	private final ScrollView view;

	PlaylistScrollTask(Audio155434 activity, ScrollView scrollView)
	{
		this.audio= activity;
		this.view= scrollView;
	}
	
	public final void run()
	{
		this.view.scrollTo(0, this.audio.trackInfoScrollY);
	}
}
