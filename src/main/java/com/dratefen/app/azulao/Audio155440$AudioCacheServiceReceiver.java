/*
 * Broadcast receiver holding a package-visible reference to the Audio155440 activity; its
 * onReceive copies that field into a local and changes no state.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155440$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio155440 activity;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Audio155440 audioActivity = activity;
    }
}
