package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio155431.onStart registers this for the ringtone-set and error broadcasts, and onStop
 * unregisters it.
 */
public class Audio155431$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio155431 activity;

	public Audio155431$SetRingtoneReceiver(Audio155431 audio155431) {
		activity = audio155431;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Results of SetRingtoneService are not shown to the user.
	}
	
}
