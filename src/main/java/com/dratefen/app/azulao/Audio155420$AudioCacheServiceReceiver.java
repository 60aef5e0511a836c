package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores every broadcast; this class never sets the activity field.
 */
public class Audio155420$AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio155420 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Audio cache broadcasts need no handling here
		}
	}
