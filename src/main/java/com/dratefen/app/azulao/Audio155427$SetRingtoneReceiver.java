package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for {@link SetRingtoneService}.
 */
public class Audio155427$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio155427 activity;

	public Audio155427$SetRingtoneReceiver(Audio155427 activity) {
		this.activity = activity;
	}

	/**
	 * Both result actions (RINGTONE_SET and ERROR) are recognised but change nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
