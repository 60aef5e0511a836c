package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio155432.onStart registers this for the ringtone-set and error broadcasts, and onStop
 * unregisters it.
 */
public class Audio155432$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio155432 activity;

	public Audio155432$SetRingtoneReceiver(Audio155432 audio155432) {
		activity = audio155432;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Results of SetRingtoneService are not shown to the user.
	}
	
}
