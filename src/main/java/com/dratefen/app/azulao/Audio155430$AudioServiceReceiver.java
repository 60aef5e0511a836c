/*
 * Turns playback broadcasts from the audio service into updates on the list activity's controls.
 * Every action is ignored unless the service currently holds the activity's playlist, as judged by
 * isPlayingPlaylist. STATE_CHANGED switches on the PlayerState name in the STATE extra.
 * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title line, and ERROR
 * shows the error message in that line. The receiver works directly on the activity's
 * package-visible fields and methods, so it runs on whatever state the activity holds at that
 * moment.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio155430$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor. Unlike the cache receiver, this receiver cannot change which
     * activity it writes to.
     */
    final Audio155430 activity;

    public Audio155430$AudioServiceReceiver(Audio155430 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A service playing some other list must not move this activity's seek bar or title, so
        // all handling sits behind this check.
        if (activity.isPlayingPlaylist()) {
            if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
                int playerType = intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing takes the title from the service and shows the pause button. It
                    // also stops any pause blink and rewinds the bar and the time label to zero
                    // before the new track reports a position.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    // Stopped blanks the title unless the title already shows the no_track text,
                    // so that message stays visible.
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads duration and position again and restarts the
                    // periodic progress updater, which only runs while the service plays.
                    case Playing:
                        activity.refreshPlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;
                    // Paused leaves the time label blinking until a later state calls
                    // stopTimeBlink.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after any state change so that their look can follow the
                // new player state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position is used as the seek bar's progress, so it is in the same units
                    // as the maximum that refreshPlaybackUi takes from the service's duration.
                    int playPosition = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(playPosition);
                    activity.setTimeCurrent(TimeFormatter.format(playPosition));
                }
            } else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. When the service is stopped and the
                // title is not already no_track, the title is blanked instead of showing the new
                // text.
                String message = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        message = "";
                    }
                }

                activity.setTrackTitle(message);
            } else if (!"com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this point, because the condition above rules out
                // TRACK_CHANGED, which gets no handling. A null message leaves the title as it is.
                String message = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");

                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
