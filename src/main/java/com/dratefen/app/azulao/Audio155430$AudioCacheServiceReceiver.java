/*
 * Broadcast receiver that keeps a reference to the list activity in a package-visible field, and
 * onReceive reads that field.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155430$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio155430 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio155430 audio = activity;
    }
}
