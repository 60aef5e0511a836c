/*
 * Mirrors audio service broadcasts onto the activity's player controls, and only while the service
 * plays the activity's own playlist. A state change sets the play/pause buttons, seek bar, current
 * time and progress ticker, then redraws the list. Position, now-playing text and error broadcasts
 * update the seek bar, time and title. It reads and writes the activity's fields directly, so
 * those fields may be null when a broadcast arrives.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio155420$AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * The activity whose views and service this receiver reads and updates; set once by the
		 * constructor.
		 */
		final Audio155420 activity;
		
		public Audio155420$AudioServiceReceiver(Audio155420 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			/* Update title, time and seek bar in the current activity
			 * if the service's music is playing our stations */
			if (activity.isServicePlayingPlaylist()) {
				if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(intentAction)) {
					String state = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
					
					intent.getIntExtra(
							"com.dratefen.app.azulao.extra.PLAYER_TYPE",
							0);
					
					// The STATE extra must name a PlayerState constant: valueOf throws on null or
					// on any other string.
					switch (PlayerState.valueOf(state)) {
					case Preparing :
						if (activity.audioService != null) {
							activity.setTrackTitle(
									activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						// Preparing, Playing and Stopped all stop the progress ticker and force
						// the current time visible; only Paused starts the ticker.
						if (activity.progressTicker != null &&
								activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					case Playing :
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.progressTicker != null &&
								activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused :
						activity.updatePlayPauseButtons(false);
						if (activity.progressTicker != null) {
							activity.progressTicker.start();
						}
						break;
					case Stopped :
						// The activity's onStop clears the seek bar field, so it is looked up
						// again here before being reset to zero.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.progressTicker != null &&
								activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it does not already show the no-track
						// string, so that message stays after a stop.
						if (activity.statusText != null &&
								!activity.statusText.equals(
										activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					default :
						break;
					}
					
					/* Redraw the list so the highlighted track
					 * respects the current play state */
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(intentAction)) {
					// Position broadcasts are dropped while no seek bar is cached; the same value
					// drives both the bar and the formatted time text.
					if (activity.seekBar != null) {
						int seekPosition =
							intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String npt = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
					
					// Null or empty text becomes the no-track string. Non-empty text becomes an
					// empty title when the service is Stopped and the current title is not the
					// no-track string; e.g. title "Song A" with state Stopped gives "".
					if (npt == null || npt.length() == 0) {
						npt = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null &&
								activity.audioService.getState() == PlayerState.Stopped) {
							if (activity.statusText != null &&
									!activity.statusText.equals(
											activity.getString(R.string.no_track))) {
								npt = "";
							}
						}
					}
					activity.setTrackTitle(npt);
				} else if ("com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(intentAction)) {
					// Track changes need no handling here
				} else if ("com.dratefen.app.azulao.broadcast.ERROR".equals(intentAction)) {
					String error = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
					// A broadcast without a message leaves the title as it was.
					if (error != null) {
						activity.setTrackTitle(error);
					}
				}
			}
		}
	}
