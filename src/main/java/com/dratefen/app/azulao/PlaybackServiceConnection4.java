/*
 * Binds Audio155427 to the playback service. It stores the service, sets the bound flag and
 * initialises the player controls. Then it reconciles playlists: the service gets the activity's
 * playlist if it has none, or the activity adopts the service's equal instance. A pending
 * playOnConnect request starts track 0 once, and the track views are then refreshed.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection4 implements ServiceConnection {
	final Audio155427 audio;

	PlaybackServiceConnection4(Audio155427 activity) {
		audio = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		Playlist playlist;

		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.audioServiceBound = true;
		audio.initPlayerControls();
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.showPlayButton();
		}
		if (audio.playlist != null && audio.audioService != null) {
			playlist = audio.audioService.getPlaylist();

			// A missing or empty service playlist takes the activity's. A different non-empty one
			// is left alone, and the activity keeps its own.
			if (playlist == null || playlist.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.syncPlaylist();
				audio.audioService.setAutoPlay(false);
			} else if (audio.playlist.isSamePlaylist(playlist)) {
				// the service holds an equal playlist; use its instance
				audio.playlist = playlist;
				audio.audioService.syncPlaylist();
				audio.audioService.setAutoPlay(false);
				final PlaylistAdapter adapter = (PlaylistAdapter) audio
						.getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// playOnConnect is cleared after one use, so a later reconnect does not start track 0
			// again.
			if (audio.playOnConnect) {
				audio.playTrack(0);
				audio.playOnConnect = false;
			}
		}

		audio.updateTrackViews();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		audio.audioServiceBound = false;
	}

}
