package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service, syncs the seek bar and paused display, and reconciles the service
 * playlist with the activity's.
 */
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

        Audio155418.refreshPlaybackState();

        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.showPausedState();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist remotePlaylist = activity.audioService.getPlaylist();
            // An empty service playlist is replaced by the activity's. A non-empty, different one
            // replaces the activity's and the adapter's instead.
            if (remotePlaylist == null || remotePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaybackMode(Audio155418.getPlaybackMode());
            } else if (activity.playlist.isDifferentFrom(remotePlaylist)) {
                activity.playlist = remotePlaylist;
                activity.audioService.refresh();
                activity.audioService.setPlaybackMode(Audio155418.getPlaybackMode());

                Audio155418.getPlaybackMode();

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(remotePlaylist);
                }
            }

            Audio155418.getPlaybackMode();

            // Saved position and track are restored only after both sides hold the same playlist.
            if (activity.restorePending) {
                activity.restoreSavedPosition();
                activity.restoreSavedTrack();
            }
        }

        // Runs even when the activity has no playlist.
        activity.refreshTrackDisplay();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
