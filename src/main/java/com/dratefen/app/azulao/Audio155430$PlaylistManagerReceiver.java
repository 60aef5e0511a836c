/*
 * Takes the playlist manager's answers and installs the loaded or expanded playlist into the list
 * activity. LOADED and EXPANDED both read Audio155430_PlaylistManager.getCurrentPlaylist() and
 * keep the repeat and shuffle modes stored in preferences. They then sync the service, rebind the
 * list and refresh the mode icons. When the service had no playlist or the same one, they hand the
 * new list over again. NOT_LOADED starts an expansion from the resource arrays, and the EXPANDED
 * branch or an ERROR_EXPANDING status then takes the spinner away.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio155430$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio155430 activity;

    public Audio155430$PlaylistManagerReceiver(Audio155430 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // replayTrack is decided before activity.playlist is replaced, so it compares the
            // service's list with the old playlist. It is true when the service has no list or the
            // same one.
            boolean replayTrack = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // The modes come from preferences, not from the incoming list, so a loaded file cannot
            // override the user's current repeat or shuffle choice.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();

            // A null result leaves the activity's playlist and the list untouched.
            Playlist result = Audio155430_PlaylistManager.getCurrentPlaylist();
            if (result != null) {
                activity.playlist = result;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);
                activity.bindPlaylistToList(activity.getListView());
                activity.updateModeIndicators();

                // keep the playlist in the expanded format so it need not be expanded again
                activity.savePlaylist();

                // replayTrack already required a connected service, so audioService is non-null
                // here.
                if (replayTrack) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

                activity.refreshPlaybackUi();

                // After the refresh, a paused track on this list gets its time label blinking
                // again.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startTimeBlink();
                }
            }
        } else if ("com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved copy is available, the list is rebuilt from resources, and that
            // rebuild answers later with PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This matches the LOADED branch except that it does not save, because expandPlaylist
            // already asks the manager to save after expanding.
            boolean replayTrack = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();

            Playlist result = Audio155430_PlaylistManager.getCurrentPlaylist();
            if (result != null) {
                activity.playlist = result;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);
                activity.bindPlaylistToList(activity.getListView());
                activity.updateModeIndicators();

                if (replayTrack) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }

            // The spinner is hidden even when the result was null, so a failed expansion does not
            // leave it running.
            activity.hideProgressIndicator();
        } else if (!"com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR reaches this branch, since PLAYLIST_SAVED is ruled out first. A missing
            // status is ignored.
            String statusName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // Of all statuses, only ERROR_EXPANDING acts, by hiding the refresh spinner that
                // expandPlaylist showed.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
