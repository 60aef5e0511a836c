package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from the ringtone service.
 */
public class Audio155422$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio155422 activity;

	public Audio155422$SetRingtoneReceiver(Audio155422 activity)
	{
		this.activity = activity;
	}

	/**
	 * RINGTONE_SET and ERROR both arrive here, and neither leads to a change on screen.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
