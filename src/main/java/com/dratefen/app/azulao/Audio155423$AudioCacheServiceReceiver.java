package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the audio cache service.
 */
public class Audio155423$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio155423 activity;

	/**
	 * Every intent is ignored; neither the action nor the activity is touched.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache broadcasts need no handling here
	}
}
