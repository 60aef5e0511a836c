/*
 * Binds Audio155426 to the playback service. It stores the service, sets isBound and updates the
 * player UI, and it starts the blink ticker when the service is paused. It then hands the
 * activity's playlist to a service that has none, or adopts the service's equal instance and
 * points the list adapter at it. A pending needsRefresh request plays track 0 once before the
 * refresh progress check runs.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
	final Audio155426 audio;

	PlayerServiceConnection(Audio155426 activity) {
		audio = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		Playlist playlist;

		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.isBound = true;
		audio.updatePlayerUi();
		// A paused player makes the current time blink.
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.blinkTicker.start();
		}
		if (audio.playlist != null && audio.audioService != null) {
			playlist = audio.audioService.getPlaylist();

			// A missing or empty service playlist receives the activity's. A non-empty playlist
			// that differs is left untouched on both sides.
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

			// needsRefresh is reset after playing track 0, so it fires once per request.
			if (audio.needsRefresh) {
				audio.playTrack(0);
				audio.needsRefresh = false;
			}
		}

		audio.showRefreshProgressIfNeeded();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		audio.isBound = false;
	}

}
