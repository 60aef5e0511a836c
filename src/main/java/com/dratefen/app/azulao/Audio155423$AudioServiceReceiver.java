/*
 * Updates the activity's player controls from audio service broadcasts, but only while the service
 * is playing the activity's playlist. State broadcasts set the play/pause buttons, reset or
 * refresh the seek bar, start or stop the time blink, and then redraw the list. Position
 * broadcasts move the seek bar and the time text. Now-playing broadcasts set the title, and error
 * broadcasts show their message. The receiver reads and changes the activity's fields directly, so
 * it checks audioService, seekBar and statusText for null before use.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives messages from the audio service.
 */
public class Audio155423$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio155423 activity;

	public Audio155423$AudioServiceReceiver(Audio155423 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Broadcasts about other playlists are dropped, so they never overwrite this screen's
		// controls.
		boolean playlistIsSelected = activity.isServicePlayingPlaylist();

		// Only update the seek bar and player state if
		// the service is playing the playlist
		if (!playlistIsSelected)
			return;

		if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action))
		{
			String playerStateString = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
			/* int playerType = */intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);

			// The extra carries an enum constant name, so "Paused" becomes PlayerState.Paused.
			PlayerState playerState = PlayerState.valueOf(playerStateString);
			switch (playerState)
			{
				case Preparing:

					// Get the track title from the service
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					// A track that is preparing starts at zero, so the bar and clock show 0:00
					// before any position broadcast arrives.
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTimeText("0:00");
					break;

				case Stopped:
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();

					// Clear the status text unless it already says there is no track
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;

				case Playing:

					// Show the seek bar
					activity.refreshSeekBar();

					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					// Paused is the only state that starts the blink; Preparing, Stopped and
					// Playing all stop it.
					activity.startTimeBlink();
					break;

				default:
					break;
			}

			// Rows are redrawn after every state broadcast, including states the switch ignores.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action))
		{
			if (activity.seekBar != null)
			{
				int currentPosition = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(currentPosition);
				// One position value drives both the bar and the formatted time, so the two stay
				// in step.
				activity.setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
		}

		else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String nowPlayingText = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
			// A missing or empty text falls back to the no-track string. If the service has
			// stopped, the title is cleared instead, as the Stopped case does.
			if (nowPlayingText == null || nowPlayingText.length() == 0)
				nowPlayingText = activity.getString(R.string.no_track);
			else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				nowPlayingText = "";
			activity.setTrackTitle(nowPlayingText);
		}

		else if (!"com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dratefen.app.azulao.broadcast.ERROR".equals(action))
		{
			// Only ERROR broadcasts reach this branch, and a missing message leaves the title
			// unchanged.
			String error = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
			if (error != null)
				activity.setTrackTitle(error);
		}

	}
}
