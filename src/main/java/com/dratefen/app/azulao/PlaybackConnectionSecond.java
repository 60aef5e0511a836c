/*
 * Runs the same binding steps for the other activity, mostly through static helpers on
 * Audio155441: stores the service, refreshes the seek bar and status text, updates the paused UI,
 * then reconciles playlists so an empty service playlist takes the activity's and a different one
 * replaces it. It ends with finishServiceConnect instead of updating indicators directly.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnectionSecond implements ServiceConnection {
	final Audio155441 activity;

	PlaybackConnectionSecond(final Audio155441 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name,
			final IBinder binder) {
		activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		Audio155441.refreshStatusText();
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio155441.updatePausedUi(activity);
		}
		if (activity.playlist != null
				&& activity.audioService != null) {
			final Playlist remote = activity.audioService
					.getPlaylist();
			if (remote == null || remote.size() == 0) {
				activity.audioService
						.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService
						.setAutoPlay(Audio155441
								.isAutoPlay());
			} else if (!activity.playlist.isSamePlaylist(remote)) {
				// The service's non-empty, differing playlist replaces the activity's, and the
				// adapter is switched to it as well.
				activity.playlist = remote;
				activity.audioService.syncPlaylist();
				activity.audioService
						.setAutoPlay(Audio155441
								.isAutoPlay());
				final PlaylistAdapter adapter = (PlaylistAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(remote);
				}
			}
			// List state is restored before the scroll position, and needsListRestore is left as
			// it was.
			if (activity.needsListRestore) {
				Audio155441.restoreListState(activity);
				Audio155441
						.restoreScrollPosition(activity);
			}
		}
		Audio155441.finishServiceConnect(activity);
	}

	public final void onServiceDisconnected(final ComponentName name) {
		activity.serviceBound = false;
	}
}
