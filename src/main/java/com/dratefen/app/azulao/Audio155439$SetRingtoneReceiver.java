/*
 * Receives the ringtone service's success and error broadcasts; both branches are empty, so
 * neither reply changes the screen. The activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155439$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio155439 activity;
	
	public Audio155439$SetRingtoneReceiver(Audio155439 audio155439) {
		this.activity = audio155439;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    	if ("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		
    	} else if ("com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action)) {
    		
    	}
		
	}

}
