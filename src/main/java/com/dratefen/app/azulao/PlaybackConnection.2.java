package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection implements ServiceConnection {
	final Audio155440 activity;

	PlaybackConnection(final Audio155440 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name,
			final IBinder binder) {
		// The binder must be a ServiceBinder, or this cast throws ClassCastException.
		activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		Audio155440.refreshStatusText();
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio155440.updatePausedUi(activity);
		}
		if (activity.playlist != null
				&& activity.audioService != null) {
			final Playlist remote = activity.audioService
					.getPlaylist();
			// A service with a null or empty playlist adopts the activity's one. A differing
			// non-empty service playlist replaces the activity's and is pushed into the adapter.
			if (remote == null || remote.size() == 0) {
				activity.audioService
						.setPlaylist(activity.playlist);
				activity.audioService.reload();
				activity.audioService
						.setPlaybackMode(Audio155440
								.getPlaybackMode());
			} else if (activity.playlist.differsFrom(remote)) {
				activity.playlist = remote;
				activity.audioService.reload();
				activity.audioService
						.setPlaybackMode(Audio155440
								.getPlaybackMode());
				Audio155440.getPlaybackMode();
				final PlaylistAdapter adapter = (PlaylistAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(remote);
				}
			}
			Audio155440.getPlaybackMode();
			// List and scroll state are restored only after the playlist is settled, so they apply
			// to the final list.
			if (activity.needsListRestore) {
				Audio155440.restoreListState(activity);
				Audio155440
						.restoreScrollPosition(activity);
			}
		}
		// Called on every connection, even when the activity has no playlist.
		Audio155440.finishServiceConnect(activity);
	}

	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(final ComponentName name) {
		activity.serviceBound = false;
	}
}
