/*
 * Receiver the activity registers in onStart for the ringtone service's RINGTONE_SET and ERROR
 * actions; onReceive compares the action with both names and changes no state.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155440$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio155440 activity;
    
    public Audio155440$SetRingtoneReceiver(Audio155440 rtrActivity)
    {
        activity = rtrActivity;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        
        if (!"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action);
        }
    } 
}
