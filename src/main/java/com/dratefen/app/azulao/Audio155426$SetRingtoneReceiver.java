/*
 * Listens for SetRingtoneService's two result actions, ring-tone set and error. Neither branch
 * changes the activity, so the service's result reaches the user only through whatever the service
 * itself shows.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for {@link SetRingtoneService}.
 */
public class Audio155426$SetRingtoneReceiver extends BroadcastReceiver {

   final Audio155426 activity;
   
   public Audio155426$SetRingtoneReceiver(Audio155426 activity) {
      this.activity = activity;
   }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action)) {
      }
   }
}
// EOF: Audio155426$SetRingtoneReceiver.java
