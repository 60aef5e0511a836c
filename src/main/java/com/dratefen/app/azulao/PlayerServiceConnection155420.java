/*
 * Ties the activity to the playback service once bound. It stores the service, sets bound and
 * shows a paused state. It then reconciles playlists: an empty service gets the activity's list,
 * and an equal service list replaces the activity's own. Last it refreshes the seek bar.
 * Disconnecting only clears bound.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection155420 implements ServiceConnection {
    final Audio155420 activity;

    PlayerServiceConnection155420(Audio155420 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.bound = true;
        // A paused player must show the play button, with the current time blinking.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.updatePlayPauseButtons(false);
            activity.progressTicker.start();
        }
        // Without an activity playlist, nothing is reconciled and no pending list state is
        // restored.
        if (activity.playlist != null) {
            Playlist playlist = activity.audioService.getPlaylist();

            // A non-empty service playlist that differs is left alone on both sides, so the
            // activity keeps its own list.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
            } else if (activity.playlist.isSamePlaylist(playlist)) {
                // the service holds an equal playlist; use its instance
                activity.playlist = playlist;
                activity.audioService.syncPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Pending playback starts once; restoreListState clears the flag.
            if (activity.needsSync) {
                activity.restoreListState(activity.getListView());
            }
        }

        // Runs whether or not the activity has a playlist.
        activity.updateSeekBar();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        activity.bound = false;
    }
}
