package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from the audio playlist manager.
 */
public class Audio155422$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio155422 activity;

	public Audio155422$PlaylistManagerReceiver(Audio155422 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			if (showPlaylist())
			{
				activity.savePlaylist();
				activity.refreshSeekBar();

				// Elapsed time blinks again if the service is paused on this list.
				if (activity.isServicePlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
					activity.startTimeBlink();
			}
		}

		else if ("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			activity.expandPlaylist();

		else if ("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			showPlaylist();
			// The spinner is hidden even when no playlist was delivered.
			activity.hideProgressIndicator();
		}

		else if ("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
			// Only ERROR_EXPANDING is acted on.
			if (PlaylistStatus.ERROR_EXPANDING.name().equals(statusName))
				activity.hideProgressIndicator();
		}
	}

	/**
	 * Takes the manager's playlist with the saved modes, hands it to the service and shows it.
	 * 
	 * @return false if the manager holds no playlist
	 */
	private boolean showPlaylist()
	{
		// This is decided before the activity's playlist is replaced. The service is resynced only
		// if it has no list, or holds a list equivalent to the old one.
		boolean syncService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
		Playlist playlist = Audio155422_PlaylistManager.getCurrentPlaylist();
		if (playlist == null)
			return false;

		// Modes come from preferences, so the user's saved choices override those stored with
		// the playlist.
		playlist.setRepeatMode(activity.getRepeatMode());
		playlist.setPlayOrder(activity.getPlaylistMode());
		activity.playlist = playlist;

		// The service is synced before the list redraws, so the current track is already mapped.
		activity.syncServicePlaylist(playlist);
		activity.updateListAdapter(activity.getListView());
		activity.updateIndicators();

		if (syncService)
		{
			activity.audioService.setPlaylist(playlist);
			activity.audioService.syncPlaylist();
		}
		return true;
	}
}
