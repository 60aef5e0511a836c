/*
 * Binds the activity to the playback service and reconciles the two playlists once connected. On
 * connect it stores the service, refreshes the seek bar, starts the time blink when playback is
 * paused, aligns playlists, plays the first track when the activity asks for it, and updates the
 * indicators; on disconnect it only clears the bound flag.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {

    final Audio155418 activity;

    PlaybackServiceConnection(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();

        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio155418.startTimeBlinking(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist remotePlaylist = activity.audioService.getPlaylist();
            // An empty or missing remote playlist takes the activity's list; a different one
            // replaces both the activity's list and the adapter's, so the service's playlist wins;
            // an equal one changes nothing.
            if (remotePlaylist == null || remotePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoPlay(Audio155418.getAutoPlayOnConnect());
            } else if (!activity.playlist.isSamePlaylist(remotePlaylist)) {
                activity.playlist = remotePlaylist;
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoPlay(Audio155418.getAutoPlayOnConnect());

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(remotePlaylist);
                }
            }

            // Track 0 is played only after both sides hold the same playlist.
            if (activity.needsInit) {
                Audio155418.playFirstTrack(activity);
                Audio155418.clearNeedsInit(activity);
            }
        }

        Audio155418.updateIndicators(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
