/*
 * Connects this player to the audio service and reconciles their playlists on connect. It stores
 * the service, refreshes the playback UI and state, and starts the progress timer if playback is
 * paused. An empty service playlist takes the player's playlist, while a different one replaces
 * the player's playlist and the adapter's. refreshPlaylistView runs on every connect.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlayerBServiceConnection implements ServiceConnection {
    final Audio155439 player;

    AudioPlayerBServiceConnection(Audio155439 p) {
        player = p;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        player.audioService = (AudioService) ((ServiceBinder) service).getService();
        player.serviceBound = true;
        player.updatePlaybackUi();
        Audio155439.refreshPlaybackState();
        if (player.audioService.getState() == PlayerState.Paused) {
            player.progressTimer.start();
        }
        if (player.playlist != null && player.audioService != null) {
            Playlist servicePlaylist = player.audioService.getPlaylist();
            // Example: if the service holds no playlist or 0 items, it takes the player's playlist
            // with the current shuffle order. If it holds another playlist, the player adopts the
            // service's, so the service's playlist wins.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.syncPlaylist();
                player.audioService.getPlaylist().setPlayOrder(player.getShuffleMode());
            } else if (!player.playlist.isSamePlaylist(servicePlaylist)) {
                player.playlist = servicePlaylist;
                player.audioService.syncPlaylist();
                player.audioService.getPlaylist().setPlayOrder(player.getShuffleMode());
                PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // A request flagged by pendingScrollToTrack is handled through updateListAdapter only
            // after the playlists agree. The flag is then cleared so the request runs once.
            if (player.pendingScrollToTrack) {
                player.updateListAdapter(player.getListView());
                player.pendingScrollToTrack = false;
            }
        }
        player.refreshPlaylistView();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        player.serviceBound = false;
    }
}
