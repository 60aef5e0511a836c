/*
 * On binding, stores the AudioService in Audio155430, refreshes the UI and starts the time blink
 * if playback is paused. It then reconciles playlists when the activity has one, plays track 0 if
 * a sync was pending, and finally updates the mode indicators.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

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
        // A paused player makes the current time blink.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startTimeBlink();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A null or empty service playlist takes the activity's playlist. A different
            // non-empty one is left untouched, and autoplay is then not set either.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoPlay(Audio155430.getAutoPlay());
            } else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                // Adopting the service's instance keeps the activity and its adapter on the same
                // Playlist object the service plays.
                activity.playlist = servicePlaylist;
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoPlay(Audio155430.getAutoPlay());
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // The pending flag is acted on and cleared only when the activity has a playlist;
            // otherwise it stays set.
            if (activity.pendingPlaybackSync) {
                activity.playTrack(0);
                activity.pendingPlaybackSync = false;
            }
        }
        activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
