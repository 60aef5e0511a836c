/*
 * Binds Audio155417 to the playback service. On connect it stores the service, refreshes the seek
 * bar, starts the progress timer when playback is paused, and reconciles the activity's playlist
 * with the service's. On disconnect only the bound flag is cleared.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection implements ServiceConnection {
	final Audio155417 audio;
	
	PlaybackConnection(final Audio155417 audioActivity)
	{
		audio = audioActivity;
	}
	
    @Override
	public final void onServiceConnected(final ComponentName name, 
		final IBinder service) 
	{
		// cast the IBinder and get the service instance
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		// A paused service makes the current time blink on connect.
		if (audio.audioService.getState() == PlayerState.Paused)
		{
			audio.progressTimer.start();
		}
		if ((audio.playlist != null) && (audio.audioService != null))
		{
			final Playlist tracks = audio.audioService.getPlaylist();
			// A non-empty service playlist is adopted only when it matches the activity's; a
			// non-matching one is left untouched. A null or empty one is replaced with the
			// activity's playlist, and both paths that sync turn auto-play off.
			if ((tracks != null) && (tracks.size() != 0))
			{
				if (audio.playlist.isSamePlaylist(tracks))
				{
					audio.playlist = tracks;
					audio.audioService.syncPlaylist();
					audio.audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(tracks);
					}
				}
			}
			else
			{
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.syncPlaylist();
				audio.audioService.setAutoPlay(false);
			}
			// updateListAdapter runs only after the playlist has been settled
			// above.
			if (audio.restorePending)
			{
				audio.updateListAdapter(audio.getListView());
			}
		}
	}

    @Override
	public final void onServiceDisconnected(final ComponentName argument) 
	{
		audio.serviceBound = false;
	}
}
