/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from the manager's static slot and given the activity's repeat and shuffle modes. It is then
 * handed to the service through syncServicePlaylist and shown in the list. A load also saves the
 * playlist back and refreshes the playback controls. A missing saved playlist starts an expansion,
 * and a finished or failed expansion hides the refresh progress.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that the activity registers with Android
 * to get broadcasts that tell it when the playlist manager is done
 * loading, expanding or saving the playlist.
 */
public class Audio155425$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio155425 activity;

    public Audio155425$PlaylistManagerReceiver(Audio155425 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before activity.playlist is replaced below. The service counts as
            // following this screen when it has no playlist or holds the same playlist as the one
            // about to be swapped out.
            boolean svcPlaying = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                activity.audioService.getPlaylist().isSamePlaylist(
                activity.playlist));

            // Read before the swap, because getRepeatMode and getPlaylistMode fall back to the
            // current playlist when no preferences are available.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getPlaylistMode();

            // The manager leaves its result in this static slot. When it is null, nothing is
            // applied and the broadcast has no effect.
            Playlist loadedPlaylist = Audio155425_PlaylistManager.getLoadedPlaylist();

            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;

                // Set repeat and shuffle mode on the loaded playlist....

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                // Carries the service's current track and player state over to the new playlist
                // before the list is rebuilt from it.
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Writes the playlist back with the modes just applied to it.
                activity.savePlaylist();

                // Only a service that was following this screen is pointed at the new playlist
                // again and told to resync.
                if (svcPlaying) {
                    activity.audioService.setPlaylist(
                        activity.playlist);

                    activity.audioService.syncPlaylist();
                }

                activity.refreshPlaybackUi();

                // A paused service makes the time display blink.
                if (activity.audioService != null && activity.isPlayingPlaylist() &&
                        (activity.audioService.getState() ==
                        PlayerState.Paused)) {

                    if (activity.progressTicker != null) {
                        activity.progressTicker.start();
                    }
                }
            }
        } else if ("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // If no playlist saved, have the manager expand
            // and load a fresh one
            //
            activity.expandPlaylist();
        } else if ("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The same test as for a load, again taken before the playlist is replaced.
            boolean needableService = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getPlaylistMode();

            Playlist loadedPlaylist = Audio155425_PlaylistManager.getLoadedPlaylist();

            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;

                // Set repeat and shuffle mode on the expanded playlist....

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (needableService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }

            // Runs whether or not a playlist came back, so the progress shown by expandPlaylist is
            // cleared either way.
            activity.hideRefreshProgress();
        } else if ("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString =
                intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");

            if (statusString != null) {
                // valueOf throws for a name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING is acted on; other errors leave the progress as it is.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
