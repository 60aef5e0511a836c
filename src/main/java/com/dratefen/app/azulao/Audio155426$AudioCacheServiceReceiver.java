/*
 * Holds an Audio155426 reference in a package-visible field and reads it in onReceive when a
 * broadcast arrives, but does nothing further with it.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for {@link AudioCacheService}.
 */
public class Audio155426$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio155426 activity;
   
   @Override
   public void onReceive(Context context, Intent intent) {
      Audio155426 activity = this.activity;
   }
}
// EOF: Audio155426$AudioCacheServiceReceiver.java
