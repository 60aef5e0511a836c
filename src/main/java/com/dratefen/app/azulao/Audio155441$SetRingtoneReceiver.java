package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the activity's onStart for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts, and unregistered in onStop.
 */
public class Audio155441$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio155441 activity;

	public Audio155441$SetRingtoneReceiver(Audio155441 activity)
	{
		this.activity = activity;
	}

	/**
	 * RINGTONE_SET and ERROR both arrive here, and neither leads to a change on screen.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	}
}
