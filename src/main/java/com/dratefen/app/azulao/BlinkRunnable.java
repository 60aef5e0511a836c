/*
 * Toggles the current-time view of Audio155417 on each run. It applies the stored blinkVisible
 * flag and then flips it, so repeated runs alternate between visible and invisible.
 */
package com.dratefen.app.azulao;

import android.view.View;

final class BlinkRunnable implements Runnable {
	final Audio155417 audio;
	
	BlinkRunnable(final Audio155417 audioActivity)
	{
		audio = audioActivity;
	}
	
    @Override
	public final void run()
	{
		if (audio.currentTimeView != null)
		{
			if (audio.blinkVisible)
			{
				audio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
