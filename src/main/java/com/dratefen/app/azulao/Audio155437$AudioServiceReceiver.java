/*
 * Passes playback broadcasts from the audio service on to the activity's controls. State changes
 * redraw the play and pause buttons, seek bar, time text and list rows. Position updates move the
 * seek bar, and text or error updates replace the track title. The activity registers it in
 * onStart and unregisters it in onStop. It reads and writes the activity's package-private fields
 * directly, and registerReceiver without a handler delivers on the main thread, where views may be
 * touched.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio155437$AudioServiceReceiver extends BroadcastReceiver
{

    final Audio155437 activity;

    public Audio155437$AudioServiceReceiver(Audio155437 audio)
    {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        // Every action is dropped unless the activity's playlist is the one the service is
        // playing, so another list's playback never changes this screen; an unbound service also
        // fails this check.
        if(!activity.isPlayingPlaylist())
            return;
        if("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(s))
        {
            String state = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException when the STATE extra is missing.
            switch (PlayerState.valueOf(state))
            {
            case Preparing:
                // A new track is loading, so the title is taken from the service and the position
                // drops to 0; true shows pause, which is allowed because isPlayingPlaylist already
                // passed.
                if(activity.audioService != null)
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                Audio155437.setPlayButtons(activity, true);
                Audio155437.stopTimeBlink(activity);
                if(activity.seekBar != null)
                    activity.seekBar.setProgress(0);
                activity.setTimeCurrent("0:00");
                break;

            case Stopped:
                Audio155437.resetSeekBar(activity);
                Audio155437.setPlayButtons(activity, false);
                Audio155437.stopTimeBlink(activity);
                // The title is blanked only when it isn't already the no_track text, so a no-track
                // message survives a stop.
                if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    activity.setTrackTitle("");
                break;

            case Playing:
                // updateProgressBar reloads duration and position and reposts the one-second
                // progress updater while the service plays.
                activity.updateProgressBar();
                Audio155437.setPlayButtons(activity, true);
                Audio155437.stopTimeBlink(activity);
                break;

            case Paused:
                Audio155437.setPlayButtons(activity, false);
                // Paused shows play and starts the time text blinking; every other handled state
                // stops the blink.
                Audio155437.startTimeBlink(activity);
                break;

            default:
                break;
            }
            // Every STATE_CHANGED, including states with no case, ends by redrawing the list rows.
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
            return;
        }
        if("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(s))
        {
            if(activity.seekBar != null)
            {
                // A missing extra reads as 0; nothing moves until the seek bar field has been set.
                int j = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(j);
                activity.setTimeCurrent(Audio155437.formatTime(j));
            }
            return;
        }
        if("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
        {
            String nowPlayingText = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
            // Null or empty text becomes the no_track string; a real text is blanked while the
            // service is stopped and the title isn't no_track, matching the Stopped case.
            if(nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = activity.getString(R.string.no_track);
            }
            else if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
            {
                nowPlayingText = "";
            }
            activity.setTrackTitle(nowPlayingText);
            return;
        }
        // TRACK_CHANGED passes the filter but the first test excludes it, so only ERROR reaches
        // this branch, and a null message leaves the title as it is.
        if(!"com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(s) && "com.dratefen.app.azulao.broadcast.ERROR".equals(s))
        {
            String errorMessage = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
            if(errorMessage != null)
                activity.setTrackTitle(errorMessage);
            return;
        }
    }
}
