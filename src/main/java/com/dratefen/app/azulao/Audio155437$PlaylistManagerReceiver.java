/*
 * Applies replies from the playlist manager service to the activity. A load or expand result
 * installs the manager's current playlist with the stored repeat and shuffle modes, rebuilds the
 * list and indicators, and hands the playlist to the audio service when that won't replace another
 * list. A failed load starts an expansion. A finished or failed expansion hides the refresh
 * spinner. The activity registers it in onStart and unregisters it in onStop.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155437$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio155437 activity;

    public Audio155437$PlaylistManagerReceiver(Audio155437 audio)
    {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean flag = true;
        String s = intent.getAction();
        if("com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
        {
            // flag stays true only when the service is bound and holds either no playlist or this
            // same playlist; it is false when the service is unbound, or when it holds another
            // list, which must not be replaced.
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                flag = false;
            // The stored preferences win over whatever modes the loaded playlist carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            Playlist playlist = Audio155437_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // Copies the service's current index and player state into the new playlist before
                // the list is built, so the list marks the track being played.
                Audio155437.syncServicePlaylist(activity, activity.playlist);
                Audio155437.setupListOf(activity, activity.getListView());
                Audio155437.updateIndicators(activity);
                // Only a load writes the playlist back; the expand branch relies on the
                // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                activity.savePlaylist();
                if(flag)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                activity.updateProgressBar();
                // A paused track of this playlist restarts the blinking time display after the
                // load.
                if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                    Audio155437.startTimeBlink(activity);
            }
        } else
        if("com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
        {
            // A failed load falls back to expansion, which shows the refresh spinner until
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            activity.expandPlaylist();
        } else
        if("com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
        {
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                flag = false;
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            Playlist playlist = Audio155437_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio155437.syncServicePlaylist(activity, activity.playlist);
                Audio155437.setupListOf(activity, activity.getListView());
                Audio155437.updateIndicators(activity);
                if(flag)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // The spinner is hidden even when the manager has no current playlist.
            activity.hideProgress();
        } else
        if(!"com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.ERROR".equals(s))
        {
            String status = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
            if(status != null)
            {
                switch(PlaylistStatus.valueOf(status))
                {
                case ERROR_EXPANDING:
                    activity.hideProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }
}
