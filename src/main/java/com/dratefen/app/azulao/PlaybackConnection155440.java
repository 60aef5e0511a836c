/*
 * On binding to the playback service, stores it, refreshes the seek bar and status text and starts
 * the blink if paused, then reconciles playlists: an empty service playlist takes the activity's,
 * while a different one replaces the activity's and the adapter's. It then restores the list if
 * flagged and updates the indicators; disconnect only clears the bound flag.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection155440 implements ServiceConnection {
	final Audio155440 activity;

	PlaybackConnection155440(final Audio155440 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name,
			final IBinder binder) {
		activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		Audio155440.refreshStatusText();
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startProgressBlink();
		}
		if (activity.playlist != null
				&& activity.audioService != null) {
			final Playlist remote = activity.audioService
					.getPlaylist();
			// A null playlist and one of size 0 are both treated as empty, so the activity's
			// playlist is pushed to the service.
			if (remote == null || remote.size() == 0) {
				activity.audioService
						.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService
						.setAutoPlay(Audio155440
								.isAutoPlay());
			} else if (!activity.playlist.isSamePlaylist(remote)) {
				// Here the service's playlist wins, and the adapter is switched to it so the list
				// shows what the service holds.
				activity.playlist = remote;
				activity.audioService.syncPlaylist();
				activity.audioService
						.setAutoPlay(Audio155440
								.isAutoPlay());
				final PlaylistAdapter adapter = (PlaylistAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(remote);
				}
			}
			if (activity.needsListRestore) {
				activity.refreshList(activity.getListView());
				// The flag is cleared after the refresh, so a later connection does not refresh
				// the list again.
				activity.needsListRestore = false;
			}
		}
		activity.updateIndicators();
	}

	public final void onServiceDisconnected(final ComponentName name) {
		activity.serviceBound = false;
	}
}
