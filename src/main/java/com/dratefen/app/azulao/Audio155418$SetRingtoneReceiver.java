/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity. onReceive
 * compares the action string but does nothing with the result, so neither broadcast changes any
 * state.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155418$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio155418 activity;

    public Audio155418$SetRingtoneReceiver(Audio155418 audio155418) {
        super();
        activity = audio155418;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action);
        }
    }
}
