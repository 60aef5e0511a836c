/*
 * Turns AudioService broadcasts into updates on the owning Audio155431 screen: the play and pause
 * buttons, the seek bar, the elapsed time, the blinking of the time and the track title line.
 * Every broadcast is dropped unless the activity's playlist is the one the service holds, so a
 * screen for another playlist is left alone. State changes also redraw the list so row markers
 * follow the player. Position broadcasts move the seek bar. Now-playing text and error messages go
 * through setTrackTitle, which also records statusText for later broadcasts to compare against.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives state, position, now-playing text and error broadcasts from the AudioService.
 */
public class Audio155431$AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Set once in the constructor. The receiver reads and writes the activity's package-private
	 * fields and methods directly.
	 */
	final Audio155431 activity;
	
	public Audio155431$AudioServiceReceiver(Audio155431 audio155431) {
		activity = audio155431;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// The guard runs before the action is looked at, so every action, errors included, is
		// ignored while the service plays a different playlist or is unbound.
		if (! activity.isPlayingThisPlaylist())
			return;
		
		if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
			intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
			
			// The state travels as an enum constant name. A missing or unknown name makes valueOf
			// throw instead of falling to the default branch.
			PlayerState state = PlayerState.valueOf(stateName);
			switch (state) {
			// Preparing shows the pause button and resets progress to zero. The title is fetched
			// from the service only here, because the new track's text is not part of this
			// broadcast.
			case Preparing:
				if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
				activity.updatePlayButtons(true);
				activity.stopTimeBlink();
				if (activity.seekBar != null)
					activity.seekBar.setProgress(0);
				activity.setCurrentTime("0:00");
				break;
			case Stopped:
				activity.resetSeekBar();
				activity.updatePlayButtons(false);
				activity.stopTimeBlink();
				// The title is cleared on stop unless it already shows the no_track text, which
				// stays on screen.
				if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track)))
					activity.setTrackTitle("");
				break;
			case Playing:
				activity.updateSeekBar();
				activity.updatePlayButtons(true);
				activity.stopTimeBlink();
				break;
			case Paused:
				activity.updatePlayButtons(false);
				activity.startTimeBlink();
				break;
			default:
				break;
			}
			
			// Redrawn for every state, so the list row of the current track reflects the new
			// player state.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				int position = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(position);
				activity.setCurrentTime(TimeFormatter.format(position));
			}
		} else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String text = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
			// Empty text becomes no_track. Non-empty text is blanked while the service is stopped,
			// unless no_track is already showing. This keeps a stale title from coming back after
			// a stop.
			if (text == null || text.length() == 0)
				text = activity.getString(R.string.no_track);
			else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
					&& activity.statusText != null
					&& ! activity.statusText.equals(activity.getString(R.string.no_track)))
				text = "";
			activity.setTrackTitle(text);
		} else if ("com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {
			// An error broadcast with no message leaves the title unchanged.
			String message = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
			if (message != null) {
				activity.setTrackTitle(message);
			}
		}
	}
}
