package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for {@link AudioCacheService}. Not registered by onStart, which registers
 * only the other three receivers; every broadcast is ignored.
 */
public class Audio155427$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio155427 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
