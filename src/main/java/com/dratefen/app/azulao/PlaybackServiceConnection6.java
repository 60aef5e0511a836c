/*
 * Binds the activity to the playback service: on connect it stores the service, refreshes the seek
 * bar, starts the indicator when paused, reconciles the playlists and runs a pending autoplay from
 * track 0. On disconnect it only clears serviceBound, leaving audioService set.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection6 implements ServiceConnection
{
	private final Audio155434 audio;

	PlaybackServiceConnection6(Audio155434 activity)
	{
		this.audio= activity;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// Get service object
		this.audio.audioService=
			(AudioService)((ServiceBinder)service).getService();
		this.audio.serviceBound= true;

		// Update SeekBar
		this.audio.updateSeekBar();
		
		// Check if paused
		{
			final PlayerState status= this.audio.audioService.getState();		
			if(status== PlayerState.Paused)
			{
				this.audio.indicatorController.start();
			}
		}
		
		// Check if has paused playlist
		if(this.audio.playlist!= null && this.audio.audioService!= null)
		{
			final Playlist paused= this.audio.audioService.getPlaylist();
			// A missing or empty service playlist is replaced with ours.
			if(paused== null || paused.size()== 0)
			{
				this.audio.audioService.setPlaylist(this.audio.playlist);
				this.audio.audioService.syncPlaylist();
			}
			else if(this.audio.playlist.isSamePlaylist(paused))
			{
				// Load paused playlist
				this.audio.playlist= paused;
				// The activity adopts the service's playlist object, so both share one instance,
				// and the adapter is pointed at it too.
				this.audio.audioService.syncPlaylist();
			
				// Change PlaylistAdapter
				final PlaylistAdapter adapter=
					(PlaylistAdapter)this.audio.getListAdapter();
				if(adapter!= null)
					adapter.setPlaylist(paused);
			}

			// Autoplay runs only after the playlist reconciliation above, and the flag is cleared
			// so a later reconnect does not start playback again.
			if(this.audio.pendingAutoPlay== true)
			{
				this.audio.playTrack(0);
				this.audio.pendingAutoPlay= false;
			}
		}
	}

	public final void onServiceDisconnected(ComponentName name)
	{
		this.audio.serviceBound= false;
	}
}
