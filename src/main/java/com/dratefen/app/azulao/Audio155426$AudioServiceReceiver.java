/*
 * Shows AudioService broadcasts in an Audio155426 activity's player controls and track title.
 * Every broadcast is dropped unless the service is playing the activity's own playlist. State
 * changes switch the play and pause buttons, the blinking paused time and the seek bar, and then
 * redraw the list rows. Position broadcasts move the seek bar and the time label. Now-playing text
 * and error broadcasts replace the title through setTrackTitle, which also records it in
 * statusText.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Broadcast receiver for {@link AudioService}.
 */
public class Audio155426$AudioServiceReceiver extends BroadcastReceiver {

   final Audio155426 activity;
   
   public Audio155426$AudioServiceReceiver(Audio155426 activity) {
      this.activity = activity;
   }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!activity.isPlayingCurrentPlaylist()) 
	 return;      
      if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {
	 String state = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
	 intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
	    // PlayerState.valueOf needs the STATE extra to name a constant: a missing or unknown name
	    // throws instead of reaching the default case.
	    switch (PlayerState.valueOf(state)) {
	    case Playing:
	       activity.updatePlayerUi();
	       activity.updatePlayPauseButtons(true);
	       activity.stopTimeBlink();
	       break;
	    case Paused:
	       activity.updatePlayPauseButtons(false);
	       // Starts the blink ticker. The Playing, Stopped and Preparing cases stop it again
	       // through stopTimeBlink.
	       if (activity.blinkTicker != null)
		  activity.blinkTicker.start();
	       break;
	    case Stopped:
	       // The seek bar reference can be null, because onStop clears it, so it is looked up
	       // again before being reset to 0.
	       if (activity.seekBar == null) {
		  activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
	       }
	       if (activity.seekBar != null) {
		  activity.seekBar.setProgress(0);
	       }
	       activity.setCurrentTime("0:00");
	       activity.updatePlayPauseButtons(false);
	       activity.stopTimeBlink();
	       // A title that already shows the no_track text is kept. Any other title is blanked when
	       // playback stops.
	       if ((activity.statusText != null) && 
		  !activity.statusText.equals(activity.getString(R.string.no_track))) {
		  activity.setTrackTitle("");
	       }
	       break;
	    case Preparing:
	       if (activity.audioService != null) {
		  activity.setTrackTitle(activity.audioService.getNowPlayingText());
	       }
	       activity.updatePlayPauseButtons(true);
	       activity.stopTimeBlink();
	       if (activity.seekBar != null) {
		  activity.seekBar.setProgress(0);
	       }
	       activity.setCurrentTime("0:00");
	       break;
	    default:
	       break;
	    }
	 // Rows are redrawn after every state change so the list reflects the new player state.
	 BaseAdapter adapt = (BaseAdapter) activity.getListAdapter();
	 if (adapt != null) {
	    adapt.notifyDataSetChanged();
	 }
      }
      else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
	 // A position broadcast that arrives before the seek bar has been found is dropped rather than
	 // stored.
	 if (activity.seekBar != null) {
	    int position = 
	       intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
	    activity.seekBar.setProgress(position);
	    activity.setCurrentTime(TimeFormatter.format(position));
	 }
      }
      else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	 String text = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
	 // Empty or missing text becomes the no_track string. Non-empty text is blanked when the
	 // service reports Stopped and the title is not already no_track. For example, text "Song"
	 // while stopped, with the title "Song", sets "".
	 if (text == null || text.length() == 0) 
	    text = activity.getString(R.string.no_track);
	 else if (activity.audioService != null && 
	       activity.audioService.getState() == PlayerState.Stopped) {
	    if ((activity.statusText != null) && 
		!activity.statusText.equals(activity.getString(R.string.no_track))) {
	       text = "";
	    }
	 }
	 activity.setTrackTitle(text);
      }
      else if ("com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {
	 String errorMessage = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
	 if (errorMessage != null) {
	    activity.setTrackTitle(errorMessage);
	 }
      }
   }
}
// EOF: Audio155426$AudioServiceReceiver.java
