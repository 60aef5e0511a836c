/*
 * Broadcast receiver type that holds a reference to the player activity in its activity field.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155437$AudioCacheServiceReceiver extends BroadcastReceiver
{

    Audio155437 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
