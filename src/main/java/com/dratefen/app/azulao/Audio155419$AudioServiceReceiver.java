/*
 * Turns AudioService broadcasts into updates of the playlist screen's controls: status line, play
 * and pause buttons, seek bar, current-time label and its blink. It handles four actions: state
 * change, position change, now-playing text change and error. Audio155419 registers it in onStart
 * and unregisters it in onStop, and every call first checks that the service is playing this
 * screen's playlist.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio155419$AudioServiceReceiver extends BroadcastReceiver {

    final Audio155419 activity;

    public Audio155419$AudioServiceReceiver(Audio155419 audio155419) {
        super();
        activity = audio155419;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts are dropped while the service plays another playlist or none, so this
        // screen's controls never follow other playback.
        if (!activity.isServicePlayingPlaylist()) {
            return;
        }
        if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {
            // valueOf throws if the STATE extra is missing or is not a PlayerState name.
            switch (PlayerState.valueOf(intent.getStringExtra("com.dratefen.app.azulao.extra.STATE"))) {
            case Preparing:
                // A track being prepared starts from zero and shows the pause button, since it is
                // about to play.
                Audio155419.setTrackTitle(activity, activity.audioService.getNowPlayingText());
                activity.updatePlayPauseButtons(true);
                activity.stopBlinking();
                activity.seekBar.setProgress(0);
                activity.setCurrentTime("0:00");
                break;
            // Paused is the only state that starts the blink. Every other state stops it.
            case Paused:
                activity.updatePlayPauseButtons(false);
                Audio155419.startTimeBlinking(activity);
                break;
            case Playing:
                activity.updateSeekBar();
                activity.updatePlayPauseButtons(true);
                activity.stopBlinking();
                break;
            case Stopped:
                activity.seekBar.setProgress(0);
                activity.setCurrentTime("0:00");
                activity.updatePlayPauseButtons(false);
                activity.stopBlinking();
                // On stop the status line is blanked, unless it already shows the no-track text,
                // which stays.
                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    Audio155419.setTrackTitle(activity, "");
                }
                break;
            // After any state change the list is redrawn.
            default:
                break;
            }
            ((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
        } else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
            // The position defaults to 0 when the extra is absent; the seek bar and the time label
            // both take the same millisecond value.
            int position = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(position);
            activity.setCurrentTime(Audio155419.formatTime(position));
        } else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the no-track string. When the player is stopped and the
            // line shows something else, it is blanked, the same rule as the Stopped case.
            if (text == null || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            } else if (activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null
                    && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                text = "";
            }
            Audio155419.setTrackTitle(activity, text);
        } else if ("com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
            // A missing message leaves the status line unchanged.
            if (message != null) {
                Audio155419.setTrackTitle(activity, message);
            }
        }
    }
}
