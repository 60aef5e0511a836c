/*
 * Broadcast receiver that takes no action on any intent it receives.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155439$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio155439 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
