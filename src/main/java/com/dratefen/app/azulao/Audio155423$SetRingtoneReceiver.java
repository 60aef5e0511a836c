/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the list activity. It
 * keeps the activity given at construction, and each intent's action is compared against those two
 * action names.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from the ringtone service.
 */
public class Audio155423$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio155423 activity;

	public Audio155423$SetRingtoneReceiver(Audio155423 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{

		String action = intent.getAction();

		if (!"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action);
		}
	}
}
