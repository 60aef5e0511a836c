/*
 * Applies the playlist manager's results to the activity. LOADED and EXPANDED both take the
 * manager's current playlist into the activity, the list and the service. LOADED also saves it and
 * refreshes the controls, while EXPANDED ends the refresh spinner. NOT_LOADED falls back to
 * expanding the playlist, and an ERROR whose status is ERROR_EXPANDING ends the spinner.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for {@link Audio155427_PlaylistManager}.
 */
public class Audio155427$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio155427 activity;

	public Audio155427$PlaylistManagerReceiver(Audio155427 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean loaded = "com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
		if (loaded || "com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares against the old
			// playlist. A service with no playlist counts too, so it receives the new one.
			boolean isPlaying = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			Playlist playlist = Audio155427_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				// The stored repeat and order preferences override whatever the playlist carried.
				playlist.setRepeatMode(activity.getRepeatMode());
				playlist.setPlayOrder(activity.getPlayOrder());
				activity.playlist = playlist;
				activity.syncPlaylist(playlist);
				activity.updateList();
				activity.updateTrackViews();
				// An expanded playlist was already saved by the manager, as the expand intent asks.
				if (loaded)
					activity.savePlaylist();
				if (isPlaying) {
					activity.audioService.setPlaylist(playlist);
					activity.audioService.syncPlaylist();
				}
				if (loaded) {
					activity.initPlayerControls();
					if (activity.isPlayingCurrentPlaylist()
							&& activity.audioService.getState() == PlayerState.Paused)
						activity.showPlayButton();
				}
			}
			// The spinner is cleared for EXPANDED even when the manager had no current playlist to
			// hand over.
			if (!loaded)
				activity.hideRefreshProgress();
		}
		else if ("com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		}
		else if ("com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
			// The status must be an exact PlaylistStatus name, or valueOf throws.
			if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
				activity.hideRefreshProgress();
		}
	}
}
