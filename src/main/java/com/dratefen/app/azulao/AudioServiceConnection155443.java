package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and reconciles its playlist with the activity's.
 */
final class AudioServiceConnection155443 implements ServiceConnection {
    final Audio155443 activity;

    AudioServiceConnection155443(Audio155443 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // A binder that is not a ServiceBinder throws ClassCastException here.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.connected = true;
        if (activity.playlist != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A service with no playlist or an empty one takes ours; one that holds this list
            // gives its instance, with its current track, to the screen.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
            } else if (activity.playlist.isSamePlaylist(playlist)) {
                activity.playlist = playlist;
                activity.audioService.syncPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            if (activity.needsRestore) {
                activity.restoreListState(activity.getListView());
            }
        }
        activity.updatePlaybackUi();
        // A service that is already paused on this list shows the play button, with the current
        // time blinking.
        if (activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
            activity.updatePlayPauseButtons(false);
            activity.loadingIndicator.start();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.connected = false;
    }
}
