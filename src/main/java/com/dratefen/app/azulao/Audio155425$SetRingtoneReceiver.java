package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that the activity registers with Android
 * to be notified that a ringtone has been set, or that setting
 * it failed, by the SetRingtoneService.
 */
public class Audio155425$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio155425 activity;

    public Audio155425$SetRingtoneReceiver(Audio155425 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Both registered actions are received and ignored. The ringtone result changes nothing in
        // the activity.
        if ("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do.
        } else if ("com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do.
        }
    }

}
