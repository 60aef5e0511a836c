/*
 * Broadcast receiver bound to the Audio155443 activity; its onReceive ignores every intent, so no
 * broadcast it gets changes any state.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155443$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio155443 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // nothing to update
    }
}
