/*
 * Applies the playlist manager's results to the owning Audio155418. A loaded or expanded playlist
 * becomes the activity's playlist, gets the repeat and shuffle modes stored in preferences, is
 * handed to the playback service and is rebound to the list. A load also saves the playlist and
 * refreshes the seek bar. A failed load starts an expansion, and a finished or failed expansion
 * hides the refresh spinner.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155418$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio155418 activity;

    public Audio155418$PlaylistManagerReceiver(Audio155418 audio155418) {
        super();
        activity = audio155418;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed against the old activity playlist, so it must stay ahead of the swap below.
            // It is true when the service has no playlist or is playing the one being replaced.
            boolean reloadPlaying = activity.audioService != null
                            && (activity.audioService.getPlaylist() == null
                                            || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Modes come from preferences, so the new playlist follows the user's settings rather
            // than the ones it was built with.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist playlist = Audio155418_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio155418.syncServicePlaylist(activity, activity.playlist);
                Audio155418.updateListAdapter(activity, activity.getListView());
                Audio155418.updateIndicators(activity);
                activity.savePlaylist();
                // syncServicePlaylist leaves a service that plays a different playlist untouched;
                // this hand-over is repeated only when the service was idle or on the replaced
                // playlist.
                if (reloadPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                activity.updateSeekBar();
                // updateSeekBar does not start the ticker, so it is restarted here when the
                // service is paused.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                                && activity.audioService.getState() == PlayerState.Paused) {
                    Audio155418.startTimeBlinking(activity);
                }
            }
        } else if ("com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was loaded, so build it again; expandPlaylist also shows the
            // refresh spinner.
            activity.expandPlaylist();
        } else if ("com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The same hand-over as a load, but without saving here: expandPlaylist already asked
            // the manager to save after expanding.
            boolean reloadPlaying = activity.audioService != null
                            && (activity.audioService.getPlaylist() == null
                                            || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist playlist = Audio155418_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio155418.syncServicePlaylist(activity, activity.playlist);
                Audio155418.updateListAdapter(activity, activity.getListView());
                Audio155418.updateIndicators(activity);
                if (reloadPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // Hidden even when the manager has no current playlist.
            activity.hideRefreshProgress();
        } else if (!"com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.ERROR".equals(action)) {
            // As with the PLAYLIST_SAVED test, only ERROR reaches here. Only an ERROR_EXPANDING
            // status acts, by hiding the spinner; an unknown status name makes valueOf throw.
            String statusName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                case ERROR_EXPANDING: {
                    activity.hideRefreshProgress();
                    break;
                }
                default:
                    break;
                }
            }
        }
    }
}
