package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and unregistered
 * in onStop. Neither needs handling on this screen.
 */
public class Audio155419$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio155419 activity;

    public Audio155419$SetRingtoneReceiver(Audio155419 audio155419) {
        super();
        activity = audio155419;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
