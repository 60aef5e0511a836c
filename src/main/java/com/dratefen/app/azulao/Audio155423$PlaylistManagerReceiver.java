/*
 * Installs the playlist that Audio155423_PlaylistManager reports into the activity and, when the
 * two match, pushes it to the audio service. Loaded and expanded results take nearly the same
 * path: read the current repeat mode and play order, replace the playlist, reapply both settings,
 * sync, refresh the list and indicators, then resync the service. A not-loaded result calls
 * expandPlaylist instead. An expanded result, and an error result whose status is ERROR_EXPANDING,
 * hide the progress indicator.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from the audio playlist manager.
 */
public class Audio155423$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio155423 activity;

	public Audio155423$PlaylistManagerReceiver(Audio155423 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean syncService;
		if ("com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// This is computed before activity.playlist is replaced, so it compares the service
			// with the old playlist. It is true when the service exists and either has no playlist
			// or holds the same one.
			syncService = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
			// The settings are read from the activity before the swap and applied to the new
			// playlist, so the user's choices carry over.
			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlayOrder playlistMode = this.activity.getPlaylistMode();
			Playlist playlist = Audio155423_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(playlistMode);

				this.activity.syncServicePlaylist(this.activity.playlist);

				this.activity.updateListAdapter(this.activity.getListView());
				this.activity.updateIndicators();

				// Only the loaded path saves the playlist; the expanded path does not.
				this.activity.savePlaylist();

				if (syncService)
				{
					this.activity.audioService.setPlaylist(this.activity
							.playlist);
					this.activity.audioService.syncPlaylist();
				}

				this.activity.refreshSeekBar();

				// This restores the paused-time blink when the service is already paused on this
				// playlist.
				if (this.activity.audioService != null && this.activity.isServicePlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused)
				{
					this.activity.startTimeBlink();
				}
			}
		}

		else if ("com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			this.activity.expandPlaylist();

		else if ("com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			syncService = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlayOrder playlistMode = this.activity.getPlaylistMode();
			Playlist playlist = Audio155423_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(playlistMode);

				this.activity.syncServicePlaylist(this.activity.playlist);

				this.activity.updateListAdapter(this.activity.getListView());
				this.activity.updateIndicators();

				if (syncService)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.syncPlaylist();
				}
			}

			// The indicator is hidden even when the manager returns no playlist.
			this.activity.hideProgressIndicator();
		}

		else if (!"com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
			if (statusName != null)
			{
				// The status extra is an enum constant name. Only ERROR_EXPANDING triggers an
				// action, which hides the indicator; other statuses do nothing.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {

					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;

					default:
						break;
				}
			}
		}
	}
}
