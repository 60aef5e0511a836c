package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service and reconciles its playlist with the activity's.
 */
final class PlaybackServiceConnection155422 implements ServiceConnection {
	final Audio155422 owner;

	PlaybackServiceConnection155422(Audio155422 audio) {
		owner = audio;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		owner.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
		owner.serviceBound = true;
		owner.refreshSeekBar();

		if (owner.audioService.getState() == PlayerState.Paused) {
			owner.startTimeBlink();
		}

		if (owner.playlist != null) {
			Playlist playlist = owner.audioService.getPlaylist();
			// if the AudioService has a playlist, mirror it
			if ((playlist != null) && (playlist.size() != 0)) {
				// Replaces the activity's playlist only when it differs, so the adapter is not
				// reset needlessly.
				if (!owner.playlist.isSamePlaylist(playlist)) {
					owner.playlist = playlist;
					owner.audioService.syncPlaylist();
					owner.audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			} else {
				// if the activity has a playlist and the AudioService doesn't, copy it across
				owner.audioService.setPlaylist(owner.playlist);
				owner.audioService.syncPlaylist();
				owner.audioService.setAutoPlay(false);
			}
		}

		owner.updateIndicators();
	}

	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(ComponentName componentname) {
		owner.serviceBound = false;
	}
}
