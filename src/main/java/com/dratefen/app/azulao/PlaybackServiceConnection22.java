package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection22 implements ServiceConnection {
	final Audio155424 owner;

	PlaybackServiceConnection22(Audio155424 audio) {
		owner = audio;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		// The binder must be a ServiceBinder; any other binder throws ClassCastException here.
		owner.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
		owner.serviceBound = true;
		owner.refreshSeekBar();

		PlayerState state = owner.audioService.getState();
		// The paused state is handled right after binding, before the playlists are reconciled.
		if (state == PlayerState.Paused) {
			owner.startTimeBlink();
		}

		if ((owner.playlist != null) && (owner.audioService != null)) {
			Playlist playlist = owner.audioService.getPlaylist();
			// if the AudioService has a playlist, mirror it
			if ((playlist != null) && (playlist.size() != 0)) {
				// Replaces the activity's playlist only when it differs, so the adapter is not
				// reset needlessly. An empty service playlist counts as none.
				if (!owner.playlist.isSamePlaylist(playlist)) {
					owner.playlist = playlist;
					owner.audioService.syncPlaylist();
					owner.audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)owner.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist /* playlist */);
					}
				}
			} else {
				// if the Audio155424 has a playlist and the AudioService doesn't, copy it across
				owner.audioService.setPlaylist(owner.playlist);
				// The service now holds the activity's list and must sync before setAutoPlay
				// runs.
				owner.audioService.syncPlaylist();
				owner.audioService.setAutoPlay(false);
			}

			// needsSync work runs only when a playlist exists, after both sides hold the same
			// list.
			if (owner.needsSync) {
				owner.playTrack(0);
				owner.needsSync = false;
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
