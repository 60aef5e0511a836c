/*
 * Turns the audio service's broadcasts into screen updates for the owning activity: play state,
 * seek position, now-playing text and errors. A broadcast is acted on only while the activity's
 * playlist is the one the service holds, so a screen showing another list is left alone. A state
 * change redraws the play/pause buttons, seek bar, elapsed time and track title. The progress
 * ticker is started only on Paused and stopped in the other states, with the elapsed-time view
 * made visible again whenever it stops. After any state change the list adapter is told to redraw,
 * so the rows follow the current track.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio155439$AudioServiceReceiver extends BroadcastReceiver {

	final Audio155439 activity;
	
	public Audio155439$AudioServiceReceiver(Audio155439 audio155439) {
		this.activity = audio155439;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BaseAdapter listAdapter;
		int position;
		
		String action = intent.getAction();
		// isPlayingCurrentPlaylist is also false while audioService is null, so every broadcast is
		// dropped until the service connection has delivered the service.
		if (this.activity.isPlayingCurrentPlaylist()) {
			if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
				// The STATE extra must name a PlayerState constant; valueOf throws for any other
				// string, including a missing extra.
				switch (PlayerState.valueOf(state)) {
				case Preparing:
					if (this.activity.audioService != null) {
						String trackDescription = this.activity.audioService.getNowPlayingText();
						this.activity.setTrackTitle(trackDescription);
					}
					this.activity.updatePlayPauseButtons(true);
					// The ticker is stopped and the elapsed-time view set visible together, so the
					// view is shown again whatever state the ticker left it in.
					if (this.activity.progressTimer != null && this.activity.timeCurrentView != null) {
						this.activity.progressTimer.stop();
						this.activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setTimeCurrent("0:00");
					break;
				case Playing:
					this.activity.updatePlaybackUi();
					this.activity.updatePlayPauseButtons(true);
					if (this.activity.progressTimer != null && this.activity.timeCurrentView != null) {
						this.activity.progressTimer.stop();
						this.activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused: 
					this.activity.updatePlayPauseButtons(false);
					if (this.activity.progressTimer != null) {
						this.activity.progressTimer.start();
					}
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again here before being reset to
					// 0.
					if (this.activity.seekBar == null) {
						this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
					}
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setTimeCurrent("0:00");
					this.activity.updatePlayPauseButtons(false);
					if (this.activity.progressTimer != null && this.activity.timeCurrentView != null) {
						this.activity.progressTimer.stop();
						this.activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked unless it already shows the no-track text, which is
					// kept.
					if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
						this.activity.setTrackTitle("");												
					}
					break;
				}
						
				listAdapter = (BaseAdapter) this.activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				
			} else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					// A missing extra gives position 0; the same value moves the bar and, through
					// TimeFormatter, the elapsed-time text.
					position = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(position);
					this.activity.setTimeCurrent(TimeFormatter.format(position));
				}	
			} else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string.
				if (newText == null || newText.length() == 0) {
					newText = this.activity.getString(R.string.no_track);
				} else {
                    // A stopped service blanks the title instead of showing the new text, matching
                    // the Stopped case above, unless the no-track text is already shown.
                    if (this.activity.audioService != null && 
                    		this.activity.audioService.getState() == PlayerState.Stopped &&
        					this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    	newText = "";
                    }                               	
				}
				this.activity.setTrackTitle(newText);
			} else if ("com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {	
				String errorMessage = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}	
}
