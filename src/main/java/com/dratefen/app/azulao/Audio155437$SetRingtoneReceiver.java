/*
 * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop; onReceive compares the action and changes
 * no state.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155437$SetRingtoneReceiver extends BroadcastReceiver
{

    final Audio155437 activity;

    public Audio155437$SetRingtoneReceiver(Audio155437 audio)
    {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if(!"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(s))
        {
            "com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(s);
        }
    }
}
