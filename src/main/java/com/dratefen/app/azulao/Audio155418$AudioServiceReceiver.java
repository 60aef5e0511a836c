/*
 * Turns playback-service broadcasts into UI updates on the owning Audio155418: play and pause
 * buttons, seek bar, elapsed time, time blinking, list rows and track title. Nothing happens
 * unless isPlayingPlaylist reports that the service is playing the activity's own playlist, so
 * broadcasts about any other playlist are dropped. The activity registers it in onStart for the
 * state, position, now-playing text, track-changed and error actions, and unregisters it in
 * onStop.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio155418$AudioServiceReceiver extends BroadcastReceiver {

    final Audio155418 activity;

    public Audio155418$AudioServiceReceiver(Audio155418 audio155418) {
        super();
        activity = audio155418;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
                intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown name, so every STATE_CHANGED
                // broadcast must carry a valid PlayerState name.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                // A new track is loading: take the title from the service, show the pause button
                // and reset the position to 0:00.
                case Preparing: {
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    Audio155418.updatePlayPauseButtons(activity, true);
                    Audio155418.stopTimeBlinking(activity);
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                }
                // Paused is the only state that starts the ticker; Preparing, Playing and Stopped
                // all stop it.
                case Paused: {
                    Audio155418.updatePlayPauseButtons(activity, false);
                    Audio155418.startTimeBlinking(activity);
                    break;
                }
                case Playing: {
                    // updateSeekBar reloads duration and position from the service and queues the
                    // one-second progress refresh.
                    activity.updateSeekBar();
                    Audio155418.updatePlayPauseButtons(activity, true);
                    Audio155418.stopTimeBlinking(activity);
                    break;
                }
                case Stopped: {
                    Audio155418.resetSeekBar(activity);
                    Audio155418.updatePlayPauseButtons(activity, false);
                    Audio155418.stopTimeBlinking(activity);
                    String statusText = activity.statusText;
                    // On stop the title is cleared, unless it already shows the no_track
                    // placeholder, which is kept.
                    if (statusText != null && !statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                }
                default: {
                    break;
                }
                }
                // Runs after every state change, including states the switch ignores; the adapter
                // is null until a playlist has been bound to the list.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio155418.formatTime(position));
                }
            } else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. If the service is stopped while a real
                // title is showing, the title is cleared instead, matching the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                                && activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    text = "";
                }
                activity.setTrackTitle(text);
            } else if (!"com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, because the TRACK_CHANGED test is true whenever the
                // action is ERROR; TRACK_CHANGED itself changes nothing. A null message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
