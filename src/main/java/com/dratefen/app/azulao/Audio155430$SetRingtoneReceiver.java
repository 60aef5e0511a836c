/*
 * Receiver for the ringtone service's result actions. onStart registers it for RINGTONE_SET and
 * ERROR and onStop unregisters it, and onReceive compares the incoming action with those two
 * names.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155430$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio155430 activity;

    public Audio155430$SetRingtoneReceiver(Audio155430 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action);
        }
    }
}
