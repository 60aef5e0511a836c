/*
 * Handles binding to the audio service for an Audio155425 screen. On connect it stores the
 * service, marks it bound, refreshes the playback UI and logs the player state. It then reconciles
 * playlists so that the screen and the service end up with the same one. On disconnect it only
 * lowers the bound flag.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
    implements ServiceConnection
{

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder is cast to ServiceBinder and its service to AudioService. A binder of any
        // other type throws ClassCastException here.
        audio.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        audio.serviceBound = true;
        audio.refreshPlaybackUi();
        Audio155425.logPlayerState();
        // updatePlayPauseButtons(false) is called only when the service reports Paused; in other
        // states the buttons are left untouched here.
        if (audio.audioService.getState() == PlayerState.Paused)
        {
            audio.updatePlayPauseButtons(false);
        }
        // Playlist reconciliation runs only when the screen already holds a playlist.
        if (audio.playlist != null && audio.audioService != null)
        {
            Playlist playlist = audio.audioService.getPlaylist();
            // When the service has no playlist or an empty one, it takes ours and
            // syncs it.
            if (playlist != null && playlist.size() != 0)
            {
                // The service already holds a playlist; adopt it if ours is different.
                if (!audio.playlist.isSamePlaylist(playlist))
                {
                    // Adopting the service's list: the screen takes it, the service resyncs it and
                    // receives the current auto-play setting, and any existing list adapter is
                    // pointed at it.
                    audio.playlist = playlist;
                    audio.audioService.syncPlaylist();
                    audio.audioService.setAutoPlay(Audio155425.getAutoPlay());
                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.syncPlaylist();
                audio.audioService.setAutoPlay(Audio155425.getAutoPlay());
            }
            // With needsRefresh set, cache state is synced and the list refreshed here. The list
            // is refreshed once more below in every case.
            if (audio.needsRefresh)
            {
                audio.syncCacheState();
                audio.refreshListAdapter(audio.getListView());
            }
        }
        audio.refreshListAdapter(audio.getListView());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // audioService keeps its reference; only serviceBound drops to false.
        audio.serviceBound = false;
    }

    AudioServiceConnection(Audio155425 audio1)
    {
        audio = audio1;
    }

    final Audio155425 audio;
}
