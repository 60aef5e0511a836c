/*
 * Turns AudioService broadcasts into updates of the Audio155443 screen: the play and pause
 * buttons, the seek bar, the elapsed time, the track title and the list rows. The activity creates
 * it in onStart with itself as the target and registers it for the state, position, now-playing,
 * track and error actions. Each broadcast reaches the activity's package-visible fields and
 * helpers directly. Every branch is skipped unless isPlayingPlaylist reports that the service
 * holds this activity's playlist, so broadcasts about another screen's playlist leave this UI
 * alone.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives AudioService broadcasts for state, position, now playing
 * text and error changes.
 */
public class Audio155443$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor; every branch reads or writes the activity's views and fields
     * through it, so it must not be null.
     */
    final Audio155443 activity;
    
    /**
     * Built by the activity in onStart and dropped in onStop after unregistering, so each instance
     * lives only while the activity is started.
     */
    public Audio155443$AudioServiceReceiver(Audio155443 acts) {
        activity = acts;
    }
    
    /**
     * Updates UI based on the intent that was sent.
     * @param context the context in which the receiver is running
     * @param intent the intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch compares a constant action string against this value, so a null action
        // matches none of them and the broadcast is ignored.
        final String action = intent.getAction();
        
        // only react while the service plays this activity's playlist
        if(activity.isPlayingPlaylist()) {
            // Handles state changes: it sets button visibility, the loading indicator, the seek
            // bar and the time for the new state, then refreshes the list so the row markers
            // follow.
            if("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {                
                String state = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
                @SuppressWarnings("unused")
                int playerType = intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant, because
                // Enum.valueOf throws on null or on any other text.
                switch(PlayerState.valueOf(state)) {
                    // A paused track shows the play button and starts the loading indicator; no
                    // later step stops it until another state arrives.
                    case Paused:
                        
                        // show the play button
                        activity.updatePlayPauseButtons(false);
                        if(activity.loadingIndicator != null) activity.loadingIndicator.start();
                        break;
                    // Preparing resets the seek bar to 0 and the time to "0:00" before the new
                    // track's position is known. It shows the pause button, so pressing it during
                    // the preparing phase is possible.
                    case Preparing:
                        if(activity.audioService != null) activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseButtons(true);
                        // The indicator is stopped and the time shown only when both objects
                        // exist, so the two are never out of step.
                        if(activity.loadingIndicator != null && activity.timeCurrentView != null) {
                            activity.loadingIndicator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(activity.seekBar != null) activity.seekBar.setProgress(0);
                        activity.setTimeCurrent("0:00");                        
                        break;
                    // The seek bar may have been cleared by the activity's onStop, so it is looked
                    // up again here before being reset.
                    case Stopped:
                        if(activity.seekBar == null) activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        if(activity.seekBar != null) activity.seekBar.setProgress(0);
                        activity.setTimeCurrent("0:00");
                        activity.updatePlayPauseButtons(false);
                        if(activity.loadingIndicator != null && activity.timeCurrentView != null) {
                            activity.loadingIndicator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the "no track" text; a
                        // null statusText also leaves the title as it is.
                        if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi sets the seek bar range, position and total time from the
                    // service and schedules the periodic position update.
                    case Playing:
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        if(activity.loadingIndicator != null && activity.timeCurrentView != null) {
                            activity.loadingIndicator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                
                // update audio files
                final BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
                // The adapter is refreshed for every state change, even a state that is ignored by
                // the default branch.
                if(ba != null) ba.notifyDataSetChanged();                
            }
            else if("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
                if(activity.seekBar != null) {
                    // Position and seek bar share units, because updatePlaybackUi set the bar's
                    // maximum from the service duration; a missing extra is treated as position 0.
                    int pos = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);                    
                    activity.seekBar.setProgress(pos);
                    activity.setTimeCurrent(TimeFormatter.format(pos));
                }
            }
            else if("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");                
                // An empty or missing title becomes the "no track" text. A real title that arrives
                // while the service is stopped is replaced by "" unless the screen already shows
                // "no track". For example, with the service stopped and statusText "Listening to
                // X", an incoming "Song" sets the title to "".
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = activity.getString(R.string.no_track);
                }
                else if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                activity.setTrackTitle(trackTitle);
            }
            else if("com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            }            
            else if("com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title in place.
                String msg = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
                if(msg != null) {
                    activity.setTrackTitle(msg);
                }                
            }
        }
    }
    
}
