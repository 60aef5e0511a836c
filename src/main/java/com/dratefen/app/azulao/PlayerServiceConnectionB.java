/*
 * Connects Audio155432 to the audio player service. On connect, it stores the service, updates the
 * seek bar and status, and calls onPlaybackPaused if the player is paused. It then hands this
 * screen's playlist to a service with none or an empty one, or adopts the service's playlist when
 * isSamePlaylist matches, pushing Audio155432.isAutoPlay in both cases. A pending refresh and
 * updateControls follow. Disconnect only resets serviceBound.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionB
    implements ServiceConnection
{
    final Audio155432 activity;

    PlayerServiceConnectionB(Audio155432 audio155432)
    {
        activity = audio155432;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio155432.refreshStatus();
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.onPlaybackPaused();
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist current = activity.audioService.getPlaylist();
            // A null or zero-size service playlist is replaced by this screen's; a different
            // non-empty one is kept, and the screen's own playlist is not touched.
            if (current == null || current.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoPlay(Audio155432.isAutoPlay());
            } else
            if (activity.playlist.isSamePlaylist(current))
            {
                // Adopting the service's instance makes the screen and the adapter work on the
                // same playlist object as the service.
                activity.playlist = current;
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoPlay(Audio155432.isAutoPlay());
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(current);
            }
            // A refresh flagged before the bind is carried out now, with reloadPlaylist first and
            // notifyPlaylistChanged after it.
            if (activity.needsPlaylistRefresh)
            {
                activity.reloadPlaylist();
                activity.notifyPlaylistChanged();
            }
        }
        activity.updateControls();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceBound = false;
    }
}
