/*
 * Reacts to broadcasts from Audio155443_PlaylistManager and puts the playlist it produced into the
 * Audio155443 activity. On a load or an expansion it takes the manager's static current playlist
 * and reapplies the repeat and shuffle modes read just before the swap. It then reconciles the
 * list with the audio service, rebuilds the list view and indicators, and hands the list to the
 * service if the service was on the old playlist or had none. When no saved playlist could be
 * loaded, it asks the activity to expand one, and an expansion error only hides the progress
 * indicator.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for playlist event broadcasts. */
public class Audio155443$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The activity whose playlist, service reference and UI this receiver updates. It is set once,
     * when onStart creates the receiver.
     */
    final Audio155443 activity;
    
    /**
     * Created by the activity in onStart and discarded in onStop once it is unregistered.
     */
    public Audio155443$PlaylistManagerReceiver(Audio155443 activity) {
        this.activity = activity;
    }
    
    /**
     * Checks for intents that indicate a playlist has been
     * loaded or expanded and then handle and use the playlist.
     * @param context the context in which the receiver is running
     * @param intent the intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the string comparisons, so nothing happens.
        String action = intent.getAction();
        // A saved playlist was read back, and the manager's current playlist now holds it.
        if("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            // check whether the service is playing the current playlist
            boolean hadplaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // The modes are read before the playlist field is replaced, so any fallback in
            // getRepeatMode or getPlaylistMode still sees the old playlist.
            RepeatMode repeat = activity.getRepeatMode();
            PlayOrder shuffle = activity.getPlaylistMode();
            // The result comes through the manager's static current playlist rather than an intent
            // extra; null means there is nothing to install, and the UI is left unchanged.
            Playlist newList = Audio155443_PlaylistManager.getCurrentPlaylist();
            if(newList != null) {
                // The field is assigned before syncServicePlaylist runs, because that method
                // compares the service list against this field.
                activity.playlist = newList;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlayOrder(shuffle);
                activity.syncServicePlaylist(activity.playlist);
                // restoreListState creates or updates the adapter for the new list and scrolls
                // back to the saved position.
                activity.restoreListState(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only the load branch saves the list again; an expansion asks the manager to save
                // after expanding.
                activity.savePlaylist();
                
                // hand the new playlist to the service
                if(hadplaylist) {
                    // Done only when, before the swap, the service had no playlist or held the
                    // same playlist as the activity, so a service playing another screen's list is
                    // left alone.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                activity.updatePlaybackUi();
                // A paused service on this playlist restarts the loading indicator, the same as a
                // Paused state broadcast does.
                if(activity.audioService != null && activity.isPlayingPlaylist()) {
                    if(activity.audioService.getState() == PlayerState.Paused) {
                        if(activity.loadingIndicator != null) activity.loadingIndicator.start();
                    }
                }
            }
        }
        else if("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved copy, the playlist is rebuilt from the resource arrays instead.
            activity.expandPlaylist();
        }
        else if("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            
            // check whether the service is playing the current playlist
            boolean hadplaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // As for a load, the modes are read before the field is replaced so that fallbacks use
            // the old playlist.
            RepeatMode repeat = activity.getRepeatMode();
            PlayOrder shuffle = activity.getPlaylistMode();
            // A null result skips the install, but the progress indicator is still hidden below.
            Playlist newList = Audio155443_PlaylistManager.getCurrentPlaylist();
            if(newList != null) {
                activity.playlist = newList;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlayOrder(shuffle);
                // Keeps the service's current track selected in the new list when the service is
                // on the same playlist.
                activity.syncServicePlaylist(activity.playlist);
                activity.restoreListState(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                
                // hand the new playlist to the service
                if(hadplaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // Runs whether or not a playlist came back, so the refresh spinner never stays up
            // after an expansion broadcast.
            activity.hideExpandingProgress();
        }
        else if("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do
        }
        else if("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Without a STATUS extra the error is ignored.
            String status = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
            if(status != null) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws on
                // any other text.
                PlaylistStatus s = PlaylistStatus.valueOf(status);
                switch(s) {
                    // Only an expansion failure needs a UI change, which is clearing the refresh
                    // progress indicator.
                    case ERROR_EXPANDING:
                        activity.hideExpandingProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
}
