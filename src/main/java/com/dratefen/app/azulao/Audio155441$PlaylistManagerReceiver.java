/*
 * Reacts to the playlist manager's broadcasts. A loaded playlist is shown and saved, and a missing
 * one is rebuilt by expanding. An expanded one is shown and the progress indicator hidden, and an
 * expansion error also hides the indicator. showPlaylist takes the manager's static current
 * playlist, applies the stored modes, makes it the activity's playlist, syncs the service and
 * redraws the list. PLAYLIST_SAVED, though registered in onStart, matches no branch.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155441$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio155441 activity;

	public Audio155441$PlaylistManagerReceiver(Audio155441 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();

		if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Nothing happens when the manager holds no playlist.
			if (showPlaylist())
			{
				// A loaded playlist is saved again at once; an expanded one was saved by the manager.
				activity.savePlaylist();
				activity.updateSeekBar();
				// A paused player gets its current-time blink back after the reload.
				if (activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused)
					activity.startProgressBlink();
			}
		}
		else if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// expandPlaylist starts the manager's expansion and shows the progress indicator, or
			// toasts if it cannot build one.
			activity.expandPlaylist();
		}
		else if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			showPlaylist();
			activity.hidePlaylistProgress();
		}
		else if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// Other error statuses leave the progress indicator showing.
			if (PlaylistStatus.ERROR_EXPANDING.name().equals(
					intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS")))
				activity.hidePlaylistProgress();
		}
	}

	/**
	 * Takes the manager's playlist with the stored modes, hands it to the service and shows it.
	 *
	 * @return false if the manager holds no playlist
	 */
	private boolean showPlaylist()
	{
		// This is decided before activity.playlist is replaced. The service gets the new playlist
		// only if it holds none, or holds the one being replaced.
		boolean syncService = activity.audioService != null && (activity.audioService.getPlaylist() == null
				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
		Playlist newPlaylist = Audio155441_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist == null)
			return false;

		// The stored repeat mode and play order override what the loaded playlist carried.
		newPlaylist.setRepeatMode(activity.getRepeatMode());
		newPlaylist.setPlayOrder(activity.getPlaylistMode());
		activity.playlist = newPlaylist;
		activity.syncServicePlaylist(newPlaylist);
		activity.refreshList(activity.getListView());
		activity.updateIndicators();
		if (syncService)
		{
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.syncPlaylist();
		}
		return true;
	}
}
