/*
 * Turns the playback service's broadcasts into updates of the activity's controls. State changes
 * switch the play and pause buttons, reset the seek bar and time label, and start or stop the
 * blinking of the time. Position changes move the seek bar, and text changes and errors replace
 * the track title. It reads and writes the activity's package-private fields directly, and most
 * view updates check for null because a view may not have been found yet. Every broadcast is
 * ignored unless the service is playing this activity's playlist.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * A broadcast receiver that the activity registers with
 * Android to get audio player update broadcasts from
 * AudioService during playback.
 */
public class Audio155425$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor. The activity registers this receiver in onStart and drops it in
     * onStop.
     */
    final Audio155425 activity;

    public Audio155425$AudioServiceReceiver(Audio155425 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlayingPlaylist is false while audioService is null, so broadcasts that arrive before
        // the service connects are dropped, not applied.
        if (activity.isPlayingPlaylist()) {
            if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");

                intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is missing or names no PlayerState constant,
                // so the sender must put the exact constant name.
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state) {
                    // A track being prepared resets progress to 0:00, shows pause and stops the
                    // blinking of the time.
                    case Preparing: {
                            if (activity.audioService != null) {
                                activity.setTrackTitle(
                                        activity.audioService.getNowPlayingText());
                            }

                            // Passing true shows the pause button here, because the outer check
                            // has already shown that the service plays this playlist.
                            activity.updatePlayPauseButtons(true);

                            // The blink toggles the time view, so stopping it may leave the view
                            // hidden; it is set visible again right after.
                            if (activity.progressTicker != null &&
                                    activity.currentTimeView != null) {

                                activity.progressTicker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }

                            activity.setCurrentTimeText("0:00");
                        }
                        break;

                    case Playing: {
                            // refreshPlaybackUi rereads the duration, position and title from the
                            // service, and schedules the next progress update one second later.
                            activity.refreshPlaybackUi();

                            activity.updatePlayPauseButtons(true);

                            if (activity.progressTicker != null &&
                                    activity.currentTimeView != null) {

                                activity.progressTicker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Shows play again and starts the ticker, so the time label blinks until a
                        // later state stops it.
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressTicker != null) {
                            activity.progressTicker.start();
                        }

                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before the reset; the
                        // lookup can still return null if the layout has no seek bar.
                        if (activity.seekBar == null) {
                            activity.seekBar =
                                (SeekBar) activity.findViewById(
                                R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTimeText("0:00");
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressTicker != null &&
                                activity.currentTimeView != null) {

                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already reads the no_track text. For
                        // example, a title of "Song" becomes empty, while no_track stays shown.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(
                                activity.getString(R.string.no_track))) {

                            activity.setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every handled state change ends by telling the adapter that its data changed, so
                // the list rows are redrawn.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar, the whole position update is dropped, the time label included.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. Otherwise a stopped service still
                // blanks the line unless it already shows no_track, as in the Stopped case. For
                // example, text "Song" while stopped and showing "Song" gives "".
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = activity.getString(R.string.no_track);
                } else if (activity.audioService != null) {
                    PlayerState state = activity.audioService.getState();

                    if (state == PlayerState.Stopped &&
                            activity.statusText != null &&
                            !activity.statusText.equals(
                            activity.getString(R.string.no_track))) {

                        trackTitle = "";
                    }
                }

                activity.setTrackTitle(trackTitle);
            } else if ("com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {
                // Only a present message replaces the title; the buttons and seek bar keep their
                // state.
                String errorMessage =
                    intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
