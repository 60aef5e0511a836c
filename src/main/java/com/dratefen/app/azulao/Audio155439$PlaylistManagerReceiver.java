/*
 * Reacts to the playlist manager service's broadcasts by installing the playlist it produced into
 * the activity and, when the service was already on that list, into the audio service too.
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's static playlist, reapply the
 * repeat and shuffle modes from preferences, carry the service's current track over with
 * syncServicePlaylist and rebind the list adapter and mode indicators. Only PLAYLIST_LOADED then
 * saves the playlist again, refreshes the playback controls and restarts the progress ticker for a
 * paused service. A failed load starts an expansion, and an expansion's success or ERROR_EXPANDING
 * reply hides the refresh spinner.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Audio155439$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio155439 activity;
	
	public Audio155439$PlaylistManagerReceiver(Audio155439 audio155439) {
		this.activity = audio155439;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ListView listView;
		boolean samePlaylist = false;
		
		String action = intent.getAction();
		if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// samePlaylist is decided before activity.playlist is replaced, so it compares against
			// the old list; a bound service with no playlist counts as the same.
			if (this.activity.audioService != null) {
				if (this.activity.audioService.getPlaylist() == null ||
					this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
					samePlaylist = true;
				}
			}
			// The modes come from preferences, because the loaded playlist's own modes are
			// overwritten with them below.
			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlayOrder shuffleMode = this.activity.getShuffleMode();
			Playlist loadedPlaylist = Audio155439_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(shuffleMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				listView = this.activity.getListView();
				if (listView != null) {
					this.activity.updateListAdapter(listView);
				}
				this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
				this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
				this.activity.savePlaylist();
				// samePlaylist can only be true when audioService was non-null at the check above.
				if (samePlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.syncPlaylist();
				}
				this.activity.updatePlaybackUi();
				if (this.activity.progressTimer != null) {
					// The ticker restarts only for a paused service on this list, matching what
					// the Paused broadcast would have done.
					if ((this.activity.audioService != null && 
							this.activity.isPlayingCurrentPlaylist()) && 
							this.activity.audioService.getState() == PlayerState.Paused) {
						this.activity.progressTimer.start();
					}
				}
			}
			
		} else if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A missing or too old saved playlist is rebuilt by expanding it.
			this.activity.expandPlaylist();
		} else if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (this.activity.audioService != null) {
				if (this.activity.audioService.getPlaylist() == null ||
					this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
					samePlaylist = true;
				}
			}
			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlayOrder shuffleMode = this.activity.getShuffleMode();
			Playlist loadedPlaylist = Audio155439_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(shuffleMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				listView = this.activity.getListView();
				if (listView != null) {
					this.activity.updateListAdapter(listView);
				}
				this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
				this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
				if (samePlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.syncPlaylist();
				}	
			}
			// The spinner is hidden even when the manager had no playlist to hand over.
			this.activity.hideRefreshProgress();
		} else if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		} else if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws for a STATUS extra naming no PlaylistStatus constant; statuses
				// other than ERROR_EXPANDING are ignored.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
				}
			}
		}
	}

}
