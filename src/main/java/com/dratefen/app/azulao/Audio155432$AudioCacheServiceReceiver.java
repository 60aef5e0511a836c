package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; it takes no action on any intent.
 */
public class Audio155432$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio155432 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here.
	}
	
}
