/*
 * Receives the ringtone-set and error broadcasts that the activity registers it for in onStart;
 * the handler compares the action with both names but changes no activity state.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155420$SetRingtoneReceiver extends BroadcastReceiver {
		final Audio155420 activity;
		
		public Audio155420$SetRingtoneReceiver(Audio155420 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			// Ringtone results are not shown
			if (!"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(
					intentAction)) {
				"com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(
						intentAction);
			}
		}
	}
