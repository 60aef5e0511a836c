/*
 * Broadcast receiver for the playlist screen; onReceive takes no action on any intent it gets.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155419$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio155419 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
