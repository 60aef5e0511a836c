package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for ringtone events. */
public class Audio155443$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio155443 activity;
 
    public Audio155443$SetRingtoneReceiver(Audio155443 acts) {
        activity = acts;
    }
    
    /**
     * Checks for intents that indicate that a ringtone has been set
     * or that an error occurred setting a ringtone.
     * 
     * @param context the context in which the receiver is running
     * @param intent the intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both broadcasts are recognised, but neither the set nor the error case changes anything
        // in the activity.
        if("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {            
        }
        else if("com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action)) {            
        }
    }

}
