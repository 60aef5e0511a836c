/*
 * Updates the activity's player controls from playback broadcasts, but only while the service
 * plays the activity's own playlist. State changes set the play and pause buttons, the seek bar
 * and the blinking of the current time, then redraw the list. Position changes move the seek bar
 * and the current time. Now-playing text and error broadcasts set the title line.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio155441$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio155441 activity;

	public Audio155441$AudioServiceReceiver(Audio155441 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();

		// This skips broadcasts about another playlist or ones arriving before the service
		// connects. isPlayingThisPlaylist is false while audioService is null, so audioService is
		// non-null in every branch below.
		if (!activity.isPlayingThisPlaylist())
			return;

		if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action))
		{
			// The STATE extra must name a PlayerState constant, because valueOf throws otherwise.
			switch (PlayerState.valueOf(intent.getStringExtra("com.dratefen.app.azulao.extra.STATE")))
			{
				case Preparing:
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					activity.stopProgressBlink();
					activity.resetSeekBar();
					break;

				// On stop, the title is cleared, unless it already shows the no_track text.
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopProgressBlink();
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;

				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopProgressBlink();
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startProgressBlink();
					break;

				default:
					break;
			}

			// The list is redrawn after any state change, including one that matches no case.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action))
		{
			if (activity.seekBar != null)
			{
				// A missing position extra counts as 0, so the bar resets and the time shows zero.
				int progress = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(progress);
				activity.setCurrentTime(TimeFormatter.format(progress));
			}
		}
		else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String text = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
			// Missing or empty text shows no_track. While stopped, any other title is blanked
			// instead, as the Stopped case does.
			if (text == null || text.length() == 0)
				text = activity.getString(R.string.no_track);
			else if (activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null
					&& !activity.statusText.equals(activity.getString(R.string.no_track)))
				text = "";
			activity.setTrackTitle(text);
		}
		else if ("com.dratefen.app.azulao.broadcast.ERROR".equals(action))
		{
			// A missing message leaves the current title as it is.
			String errorMessage = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
			if (errorMessage != null)
				activity.setTrackTitle(errorMessage);
		}
	}
}
