package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound playback service and reconciles its playlist with the activity's own.
 */
final class PlaybackServiceConnection5 implements ServiceConnection {
    final Audio155430 activity;

    PlaybackServiceConnection5(Audio155430 activity2) {
        activity = activity2;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceBound = true;
        activity.refreshPlaybackUi();
        Audio155430.updatePlaybackControls();
        // A paused player needs this call in addition to updatePlaybackControls.
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            Audio155430.showPausedState(activity);
        }
        // Reconciliation runs only when the activity has a playlist.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A missing or empty service playlist takes the activity's playlist and playback mode.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.prepareQueue();
                AudioService audioService = activity.audioService;
                int activityPlaybackMode = Audio155430.getPlaybackMode();
                audioService.setPlaybackMode(activityPlaybackMode);
            } else if (activity.playlist.matches(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.prepareQueue();
                AudioService audioService = activity.audioService;
                int activityPlaybackMode = Audio155430.getPlaybackMode();
                audioService.setPlaybackMode(activityPlaybackMode);
                Audio155430.getPlaybackMode();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio155430.getPlaybackMode();
            // Pending playback is handled only after the playlists have been reconciled.
            if (activity.pendingPlaybackSync) {
                Audio155430.syncPendingPlayback(activity);
                Audio155430.resumePendingPlayback(activity);
            }
        }
        // Runs whether or not a playlist was present.
        Audio155430.updatePlaybackStatus(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
