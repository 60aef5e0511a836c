/*
 * Binds the owner to the playback service and then aligns its playlist, display and cache state
 * with it. On connect it stores the service and sets bound. It then updates the seek bar,
 * refreshes playback state and starts the time blinking when the service is paused. Next it either
 * adopts the service's matching playlist or gives the service the owner's playlist, runs a pending
 * cache sync, and updates indicators.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
    final Audio155419 owner;

    PlaybackServiceConnection2(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        owner.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        owner.bound = true;
        owner.updateSeekBar();
        Audio155419.refreshPlaybackState();
        if(owner.audioService.getState() == PlayerState.Paused)
            Audio155419.startTimeBlinking(owner);
        if(owner.playlist != null && owner.audioService != null) {
            Playlist playlist = owner.audioService.getPlaylist();
            // A null or empty service playlist is replaced by the owner's. A matching one is
            // adopted so both sides share the service's instance. A different non-empty playlist
            // is left untouched.
            if(playlist != null && playlist.size() != 0) {
                if(owner.playlist.isSamePlaylist(playlist)) {
                    owner.playlist = playlist;
                    owner.audioService.syncPlaylist();
                    owner.audioService.setAutoPlay(Audio155419.getAutoPlayOnConnect());
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)owner.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.syncPlaylist();
                owner.audioService.setAutoPlay(Audio155419.getAutoPlayOnConnect());
            }
            // The cache sync starts only after the playlist question is settled.
            if(owner.needsSync) {
                Audio155419.clearNeedsSync(owner);
                Audio155419.startCacheSync(owner);
            }
        }
        // Indicators are updated even when the owner has no playlist.
        Audio155419.updateIndicators(owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // Disconnect clears only the bound flag; audioService keeps its last value.
        owner.bound = false;
    }
}
