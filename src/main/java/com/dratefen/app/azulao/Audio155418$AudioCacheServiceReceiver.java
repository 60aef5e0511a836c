/*
 * Broadcast receiver that holds an Audio155418 reference; its onReceive is empty, so every
 * broadcast delivered to it is ignored.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155418$AudioCacheServiceReceiver extends BroadcastReceiver  {

    Audio155418 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
