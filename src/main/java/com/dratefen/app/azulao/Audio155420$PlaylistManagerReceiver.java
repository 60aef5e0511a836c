/*
 * Reacts to playlist manager broadcasts. After a load or an expansion it adopts the manager's
 * current playlist with the activity's stored repeat mode and play order, syncs the service, and
 * refreshes the list and mode indicators. A failed load starts an expansion, whose result comes
 * back here as EXPANDED or ERROR, and both of those clear the progress indicator.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155420$PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio155420 activity;
		
		public Audio155420$PlaylistManagerReceiver(Audio155420 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before activity.playlist is replaced, so it compares the service with
				// the old list. It is true when the service has no playlist or holds the same one,
				// and only then is the service handed the new list below.
				boolean activityPlaylist = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				// Modes come from the activity's preferences, so the loaded list takes the user's
				// saved repeat mode and play order rather than its own.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				
				Playlist tmpPlaylist = Audio155420_PlaylistManager.getCurrentPlaylist();
				
				// If the manager holds no current playlist, the broadcast changes nothing.
				if (tmpPlaylist != null) {
					activity.playlist = tmpPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					
					activity.syncServicePlaylist(activity.playlist);
					
					activity.restoreListState(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					// savePlaylist makes this list the manager's current playlist and starts a
					// SAVE request.
					activity.savePlaylist();
					
					if (activityPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}
	
					activity.updateSeekBar();
					
					// As in the audio receiver, a paused service playing this playlist runs the
					// progress ticker.
					if (activity.audioService != null &&
							activity.isServicePlayingPlaylist() && 
							activity.audioService.getState() == PlayerState.Paused) {
						if (activity.progressTicker != null) {
							activity.progressTicker.start();
						}
					}
				}
			} else if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Expansion builds a fresh playlist and shows the progress indicator; the EXPANDED
				// or ERROR broadcast that follows hides it.
				activity.expandPlaylist();
			} else if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean activityPlaylist = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				
				Playlist tmpPlaylist = Audio155420_PlaylistManager.getCurrentPlaylist();
				
				if (tmpPlaylist != null) {
					activity.playlist = tmpPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					
					activity.syncServicePlaylist(activity.playlist);
					
					activity.restoreListState(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					if (activityPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}
				}
				
				// Hidden even when no playlist was returned, so the indicator does not stay on.
				activity.hideProgressIndicator();
			} else if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// Nothing to do once the playlist is saved
			} else if ("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String errorStatus = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
				
	  			if (errorStatus != null) {
	  				// valueOf throws on a status name that is not a PlaylistStatus constant; only
	  				// ERROR_EXPANDING has an effect.
	  				PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
	  				
	  				switch (status) {
	  				case ERROR_EXPANDING :
	  					activity.hideProgressIndicator();
	  					break;
	  				default :
	  					break;
	  				}
	  			}
			}
		}
	}
