/*
 * A broadcast receiver holding a reference to the player activity; onReceive has an empty body, so
 * every broadcast it gets is ignored.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155425$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio155425 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }

}
