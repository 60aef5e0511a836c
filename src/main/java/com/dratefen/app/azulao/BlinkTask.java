package com.dratefen.app.azulao;

import android.view.View;

final class BlinkTask implements Runnable
{
	private final Audio155434 audio;
	
	BlinkTask(Audio155434 activity)
	{
		this.audio= activity;
	}
	
	public final void run()
	{
		if(this.audio.currentTimeView!= null)
		{
			// blinkVisible is the state applied now, then flipped, so each run alternates
			// visibility.
			if(this.audio.blinkVisible)
				this.audio.currentTimeView.setVisibility(View.VISIBLE);
			else
				this.audio.currentTimeView.setVisibility(View.INVISIBLE);
			
			this.audio.blinkVisible= !this.audio.blinkVisible;
		}
	}
}
