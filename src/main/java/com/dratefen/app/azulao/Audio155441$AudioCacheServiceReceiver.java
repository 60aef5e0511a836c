package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver holding a package-visible reference to the activity; not registered by
 * onStart, which registers only the other three receivers.
 */
public class Audio155441$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio155441 activity;

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	}
}
