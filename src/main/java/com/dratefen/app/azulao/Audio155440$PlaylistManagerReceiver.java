/*
 * Applies results from the playlist manager service to the Audio155440 activity that creates it in
 * onStart. A loaded or expanded playlist replaces the activity's playlist, gets the saved repeat
 * and play order, is handed to the playback service, and redraws the list and indicators. A failed
 * load starts an expansion, and an expansion's end or error hides the refresh spinner. The manager
 * publishes the playlist through its static getPlaylist, not the intent.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155440$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio155440 activity;
    
    public Audio155440$PlaylistManagerReceiver(Audio155440 pmrActivity)
    {
        activity = pmrActivity;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        
        if ("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // syncService is computed before the field is replaced, so it compares the service's
            // playlist with the previous local one: true when the service holds no playlist or the
            // same one.
            boolean syncService  = ((activity.audioService != null) &&
                                    ((activity.audioService.getPlaylist() == null) ||
                                    activity.audioService.getPlaylist().isSamePlaylist(
                                    activity.playlist)));
            // Both modes are read from the saved preferences, so the stored playlist cannot
            // override the user's current shuffle and repeat choices.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio155440_PlaylistManager.getPlaylist();
            
            if (newPlaylist != null)
            {
                // syncServicePlaylist runs before refreshList, so the new playlist already carries
                // the service's current index and player state when the adapter gets it.
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                // The loaded playlist is written back through the manager's SAVE action.
                activity.savePlaylist();
                
                // When the service held no playlist or the previous local one, it is pointed at
                // the new playlist again and asked to resync.
                if (syncService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                
                activity.updateSeekBar();
                
                // A paused player on this playlist gets its time display blinking again after the
                // list is rebuilt.
                if ((activity.audioService != null) &&
                        activity.isPlayingThisPlaylist() &&
                        (activity.audioService.getState() ==
                        PlayerState.Paused))
                {
                    activity.startProgressBlink();
                }
            }
        }
        else if ("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no saved playlist, the list is rebuilt from the resource arrays through
            // expandPlaylist, whose result comes back as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        }
        else if ("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same steps as PLAYLIST_LOADED except that nothing is saved here and the seek bar and
            // blink are not updated.
            boolean syncService  = ((activity.audioService != null) &&
                                    ((activity.audioService.getPlaylist() == null) ||
                                    activity.audioService.getPlaylist().isSamePlaylist(
                                    activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio155440_PlaylistManager.getPlaylist();
            
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                
                if (syncService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            
            // The spinner shown by expandPlaylist is hidden whether or not a playlist came back.
            activity.hidePlaylistProgress();
        }
        else if (!"com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusString = intent.getStringExtra(
                    "com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
            
            if (statusString != null)
            {
                // valueOf throws for a name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING acts, ending the spinner started by expandPlaylist.
                PlaylistStatus status = PlaylistStatus.valueOf(
                        statusString);
                
                switch (status)
                {
                    case ERROR_EXPANDING:
                        activity.hidePlaylistProgress();
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }
}
