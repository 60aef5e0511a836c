/*
 * Applies Audio155426_PlaylistManager results to an Audio155426 activity. For PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED it takes the manager's static current playlist, gives it the activity's stored
 * repeat mode and play order, syncs it with the audio service and shows it in the list.
 * PLAYLIST_NOT_LOADED falls back to expanding the playlist. A manager ERROR whose status is
 * ERROR_EXPANDING hides the refresh spinner.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for {@link Audio155426_PlaylistManager}. 
 */
public class Audio155426$PlaylistManagerReceiver extends BroadcastReceiver {

   final Audio155426 activity;
   
   public Audio155426$PlaylistManagerReceiver(Audio155426 activity) {
      this.activity = activity;
   }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	 // Computed before activity.playlist is replaced, so it compares the service list with the old
	 // playlist. It is also true when the service has no playlist at all.
	 boolean isPlaying = activity.audioService != null && 
	       (activity.audioService.getPlaylist() == null ||
		  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
	 RepeatMode repeatMode = activity.getRepeatMode();
	 PlayOrder playOrder = activity.getPlayOrder();

	 // The manager hands the playlist over through a static field rather than the intent. If that
	 // field is null, the activity keeps its current list.
	 Playlist playlist = Audio155426_PlaylistManager.getCurrentPlaylist();
	 if (playlist != null) {
	    activity.playlist = playlist;
	    activity.playlist.setRepeatMode(repeatMode);
	    activity.playlist.setPlayOrder(playOrder);
	    activity.syncPlaylist(activity.playlist);
	    activity.updateList(activity.getListView());
	    activity.showRefreshProgressIfNeeded();
	    // Only the loaded branch saves the playlist back. The expand request already asks the
	    // manager to save after expanding.
	    activity.savePlaylist();
	    // Hands the new object to a service that was playing the old list, or that had no list, so
	    // playback continues on the refreshed one.
	    if (isPlaying) {
	       activity.audioService.setPlaylist(activity.playlist);
	       activity.audioService.syncPlaylist();
	    }
	    activity.updatePlayerUi();
	    if (activity.audioService != null && activity.isPlayingCurrentPlaylist() &&
		  activity.audioService.getState() == PlayerState.Paused) {
	       if (activity.blinkTicker != null)
		  activity.blinkTicker.start();
	    }
	 }
      }
      else if ("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	 // A failed load is answered by building the playlist through an expand request.
	 activity.expandPlaylist();
      }
      else if ("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	 boolean isPlaying = activity.audioService != null && 
	       (activity.audioService.getPlaylist() == null ||
		  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
	 RepeatMode repeatMode = activity.getRepeatMode();
	 PlayOrder playOrder = activity.getPlayOrder();

	 Playlist playlist = Audio155426_PlaylistManager.getCurrentPlaylist();
	 if (playlist != null) {
	    activity.playlist = playlist;
	    activity.playlist.setRepeatMode(repeatMode);
	    activity.playlist.setPlayOrder(playOrder);
	    activity.syncPlaylist(activity.playlist);
	    activity.updateList(activity.getListView());
	    activity.showRefreshProgressIfNeeded();
	    if (isPlaying) {
	       activity.audioService.setPlaylist(activity.playlist);
	       activity.audioService.syncPlaylist();
	    }
	 }
	 // Runs even when no playlist came back, so the spinner never stays on after an expand
	 // finishes.
	 activity.hideRefreshProgress();
      }
      else if ("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.ERROR".equals(action)) {
	 String errorStatus = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
	 if (errorStatus != null) {
	    // The status name must match a PlaylistStatus constant or valueOf throws. Only
	    // ERROR_EXPANDING changes the UI.
	    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
	    if (status == PlaylistStatus.ERROR_EXPANDING) {
	       activity.hideRefreshProgress();
	    }
	 }
      }
   }
}
// EOF: Audio155426$PlaylistManagerReceiver.java
