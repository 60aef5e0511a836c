/*
 * Reacts to the playlist manager's broadcasts. On loaded or expanded, it takes the manager's
 * current playlist, applies the stored shuffle and repeat modes, and redraws the list and
 * indicators. It then passes the playlist to the service when the service had none or had the same
 * one. Not loaded leads to a fresh expansion, and an expanding error only hides the refresh
 * progress.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155419$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio155419 activity;

    public Audio155419$PlaylistManagerReceiver(Audio155419 audio155419) {
        super();
        activity = audio155419;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean loaded = "com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
        if (loaded || "com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Computed before activity.playlist is replaced, because the test must compare against
            // the playlist the screen showed until now.
            boolean reloadPlaying = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                            || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            Playlist playlist = Audio155419_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                // The stored preferences override whatever modes the loaded playlist carried.
                playlist.setRepeatMode(activity.getRepeatMode());
                playlist.setPlayOrder(activity.getShuffleMode());
                activity.playlist = playlist;
                activity.updateListAdapter(activity.getListView());
                Audio155419.updateIndicators(activity);
                // Only a loaded playlist is saved here; expandPlaylist asks the manager to save
                // after expanding.
                if (loaded) {
                    activity.savePlaylist();
                }
                if (reloadPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                activity.updateSeekBar();
                // A paused player gets its blink restarted.
                if (activity.isServicePlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
                    Audio155419.startTimeBlinking(activity);
                }
            }
            // The progress is hidden even when the manager has no current playlist.
            activity.hideRefreshProgress();
        } else if ("com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A saved playlist that could not be loaded is rebuilt from the track resources.
            activity.expandPlaylist();
        } else if ("com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.ERROR".equals(action)
                && "ERROR_EXPANDING".equals(intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS"))) {
            // ERROR broadcasts with any other status leave the progress as it is.
            activity.hideRefreshProgress();
        }
    }
}
