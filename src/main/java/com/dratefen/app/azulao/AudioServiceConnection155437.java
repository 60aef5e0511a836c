package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection155437 implements ServiceConnection {
    final Audio155437 player;

    AudioServiceConnection155437(Audio155437 p) {
        player = p;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // A binder that is not a ServiceBinder throws ClassCastException here.
        player.audioService = (AudioService) ((ServiceBinder) service).getService();
        player.serviceBound = true;
        player.updateProgressBar();
        // A service that is already paused on this list makes the current time blink.
        if (player.isPlayingPlaylist() && player.audioService.getState() == PlayerState.Paused) {
            Audio155437.startTimeBlink(player);
        }
        if (player.playlist != null) {
            Playlist playlist = player.audioService.getPlaylist();
            // A service with no playlist or an empty one takes ours; one that holds this list
            // gives its instance, with its current track, to the screen.
            if (playlist == null || playlist.size() == 0) {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.syncPlaylist();
            } else if (player.playlist.isSamePlaylist(playlist)) {
                player.playlist = playlist;
                player.audioService.syncPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        player.serviceBound = false;
    }
}
