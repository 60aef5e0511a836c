/*
 * Turns playback broadcasts into updates of the Audio155440 controls. The activity creates it in
 * onStart with itself as the target, registers it for the five service actions, and unregisters it
 * in onStop. State changes switch the play and pause buttons, the seek bar, the time text and the
 * blink timer, then redraw the list rows. Position, now-playing text and error broadcasts each
 * update one display field. Nothing happens unless the service is playing this activity's own
 * playlist.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio155440$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio155440 activity;
    
    public Audio155440$AudioServiceReceiver(Audio155440 audioActivity)
    {
        activity = audioActivity;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String action = intent.getAction();
        // Every action is dropped unless isSamePlaylist finds the service's playlist equal to the
        // activity's, so broadcasts about another playlist leave these controls alone.
        boolean ourPlaylist = activity.isPlayingThisPlaylist();
        
        if (ourPlaylist)
        {
            if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.dratefen.app.azulao.extra.STATE");
                
                intent.getIntExtra(
                        "com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                
                // PlayerState.valueOf throws if the STATE extra is missing or is not a constant
                // name, so the sender must use the enum's exact names.
                switch (PlayerState.valueOf(stateName))
                {
                    // A track being prepared gets its title from the service and shows the pause
                    // button; the seek bar and time restart at zero.
                    case Preparing:
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressBlink();
                        
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        
                        activity.setCurrentTime("0:00");
                        break;
                        
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopProgressBlink();
                        
                        // The title is blanked unless it already shows the no-track string, so
                        // that placeholder survives a stop; a null statusText also leaves the
                        // title as it is.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(
                                activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        activity.updateSeekBar();
                        
                        activity
                            .updatePlayPauseButtons(true);
                        activity.stopProgressBlink();
                        break;
                        
                    // Paused shows the play button and starts the blinking time display, which the
                    // Preparing, Stopped and Playing branches stop again.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startProgressBlink();
                        break;
                        
                    default:
                        break;
                }
                
                // Rows are redrawn after every state change so the adapter can show the new state
                // of the current row.
                BaseAdapter adapter =
                        (BaseAdapter)activity.getListAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                        int progress;
                        
                        // A missing SEEK_POSITION extra counts as 0, which resets the bar and
                        // shows the formatted zero time.
                        progress = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(progress);
                        activity.setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra(
                        "com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
                
                // A missing or empty text becomes the no-track string. A non-empty text is
                // replaced by "" when the service is stopped and the title is not already the
                // no-track string; otherwise it is shown as sent.
                if (msg == null || msg.length() == 0) {
                    msg = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) &&
                        (activity.audioService.getState() ==
                        PlayerState.Stopped)) {
                    if ((activity.statusText != null) &&
                            !activity.statusText.equals(
                            activity.getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                
                activity.setTrackTitle(msg);
            } else if (!"com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra(
                    "com.dratefen.app.azulao.extra.ERROR_MESSAGE");
                    
                if (errorMsg != null) {
                    activity.setTrackTitle(errorMsg);
                }
            }
        }
    }
}
