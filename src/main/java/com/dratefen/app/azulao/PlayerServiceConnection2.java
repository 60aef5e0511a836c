/*
 * Handles binding of Audio155431 to the audio player service. On connect, it stores the service,
 * refreshes the seek bar and status, and starts the time blink when the player is paused. It then
 * reconciles playlists: an empty service receives this screen's playlist, while a service already
 * holding the same playlist has its instance adopted by the screen and its adapter. In both cases,
 * the auto-play setting is pushed from Audio155431.getAutoPlay. Disconnect only clears
 * serviceBound; audioService keeps its reference.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2
    implements ServiceConnection
{
    final Audio155431 activity;

    PlayerServiceConnection2(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio155431.refreshStatus();
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.startTimeBlink();
        // audioService was assigned just above, so in practice only the playlist null check
        // decides this branch.
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist current = activity.audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given this activity's
            // playlist.
            if (current == null || current.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoPlay(Audio155431.getAutoPlay());
            } else
            if (activity.playlist.isSamePlaylist(current))
            {
                // From here on, the screen, the service and the adapter refer to the service's
                // playlist object; a different non-empty service playlist is left alone.
                activity.playlist = current;
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoPlay(Audio155431.getAutoPlay());
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(current);
            }
            // A refresh requested before the bind completed is carried out now, rebuilding the
            // list adapter and then calling refreshCache.
            if (activity.needsPlaylistRefresh)
            {
                activity.refreshListAdapter(activity.getListView());
                activity.refreshCache();
            }
        }
        // Mode icons are refreshed on every connect, whatever the playlist outcome.
        activity.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceBound = false;
    }
}
