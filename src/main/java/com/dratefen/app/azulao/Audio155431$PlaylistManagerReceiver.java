/*
 * Applies results from Audio155431_PlaylistManager to the activity. A loaded or expanded playlist
 * is taken from the manager's static current playlist and given the repeat and shuffle modes
 * stored in preferences. It is then pushed to the service through updateServicePlaylist and shown
 * in the list, and a loaded one is saved back. A failed load starts an expansion, and the refresh
 * spinner is cleared when an expansion ends or fails. Other actions in the filter, such as
 * PLAYLIST_SAVED, reach no branch and have no effect.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155431$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio155431 activity;
	
	public Audio155431$PlaylistManagerReceiver(Audio155431 audio155431) {
		activity = audio155431;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean updateService = true;
		String action = intent.getAction();
		// && binds tighter than ||. So updateService turns false only with no service, or when the
		// service holds a non-null playlist that is a different one. A service with no playlist
		// still gets the new one.
		if ("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& ! activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
				updateService = false;
			// The modes are read from preferences before the playlist is replaced, so the user's
			// choice overrides whatever the loaded file carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			Playlist newPlaylist = Audio155431_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				// The activity field is assigned first because updateServicePlaylist compares the
				// service's playlist with that field.
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateModeIcons();
				// Only the load path saves. An expansion is saved by the manager itself, since
				// expandPlaylist sends SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				// updateService can only be true with audioService non-null, so this dereference
				// follows from the check above.
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
				activity.updateSeekBar();
				// A paused player gets the time blink back, since this broadcast is not a state
				// change and updateSeekBar does not start it.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() &&
						activity.audioService.getState() == PlayerState.Paused) {
					activity.startTimeBlink();
				}
			}
		} else if ("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With nothing loaded, the playlist is rebuilt from the resource arrays, which later
			// arrives as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& ! activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
				updateService = false;
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			Playlist newPlaylist = Audio155431_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateModeIcons();
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// Hidden even when getCurrentPlaylist returns null, so the spinner never outlives an
			// expansion.
			activity.hideRefreshProgress();
		} else if ("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// The status is an enum constant name. An unknown name makes valueOf throw. Only
				// ERROR_EXPANDING has an effect: it ends the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
	
}
