package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Checks cache states of playlist items against the playback service; a true result means the list
 * adapter needs redrawing.
 */
final class CacheRefreshTask6 extends AsyncTask<Object, Integer, Boolean>
{
	/**
	 * Must be set before execute; doInBackground dereferences it without a null check.
	 */
	Audio155432 audio;

	protected final void onPostExecute(Boolean result)
	{
		// Redraws only when not cancelled and at least one state changed.
		if(!this.isCancelled() && result.booleanValue())
		{			 
			 final BaseAdapter adapter= (BaseAdapter)audio.getListAdapter();
			 if(adapter!= null)
				 adapter.notifyDataSetChanged();
		}
	}
	
	protected final void onCancelled()
	{
	}
	
	protected final Boolean doInBackground(Object... params)
	{
		// Without a playlist or cache service nothing can be checked, so no redraw.
		if(this.audio.playlist== null || this.audio.audioCacheService== null)
		{		
			return new Boolean(false);				
		}

		final boolean useCache= CacheFlags.isCacheEnabled();
		final boolean prefetch= CacheFlags.isQueueDownloadEnabled();
		
		boolean updateAdapter= false;
		
		// With a playback service, playing states are also synced; without one, only cached flags
		// are checked.
		if(this.audio.audioService!= null)
		{
			// Get playing playlist
			final boolean playingPlaylist=
				this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
	
			// Get current playing item
			final AudioItem currentItem=
				playingPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
	
			// For each item in the running playlist
			final int size= this.audio.playlist.size();
			for(int i= 0; i< size; i++)
			{
				// Checked per item; changes already made stay, and updateAdapter still reports
				// them.
				if(this.isCancelled()) break;
				
				final AudioItem item= this.audio.playlist.getItem(i);
				if(item!= null)
				{
					final String key= item.getUri();
					final boolean isPlay= item.isSame(currentItem);
					
					
					// Update state on cache check if not playing
					if(this.audio.audioCacheService.contains(key))
					{
						// Called only after contains, so the item is expected to exist.
						final CacheItem cacheItem= this.audio.audioCacheService.getItem(key);
						
						// Set not on cache
						if(cacheItem.isDownloaded())
						{
							// If the cache flag is set
							// Check if cached is in playlist
							boolean valid= false;
							// With caching off, valid stays false and every cached flag is
							// cleared; with it on, only keys whose file is gone lose it.
							if(useCache)
								valid= valid || this.audio.isInPlaylist(key);							
		
							if(valid== false)
							{
								// Delete cache
								this.audio.audioCacheService.setDownloaded(key, false);
								updateAdapter= true;
							}
						}
						
						// Update if not playing
						final CacheState state= cacheItem.getState();
						
						// If prefetch
						if(prefetch)
						{
							// If has been queued
							if(state== CacheState.QUEUED)
							{
								// Queued items are downloaded only when cacheable and not yet
								// downloaded; the others stay queued.
								if(item.isCacheable())
								{
									if(!cacheItem.isDownloaded())
									{
										this.audio.audioCacheService.download(item.getUri(), false, false);
									}
								}
							}
							// If marked but not the current playing item
							else if((state== CacheState.PLAYING || 
								state== CacheState.STREAMING)
									&& (!playingPlaylist || !isPlay)
								)
							{
								// A PLAYING or STREAMING mark on anything but the current item
								// becomes STOPPED.
								this.audio.audioCacheService.setState(key, CacheState.STOPPED);
								updateAdapter= true;
							}
						}
						// If prefetch disabled
						else
						{
							// If marked but not the current playing item
							if((state== CacheState.PLAYING || 
								state== CacheState.STREAMING)
									&& (!playingPlaylist || !isPlay)
								)
							{
								this.audio.audioCacheService.setState(key, CacheState.STOPPED);
								updateAdapter= true;
							}
						}
					}
					
					// Update playing item
					if(playingPlaylist && isPlay)
					{
						// Runs after the stale check, so the current item's state is set last; if
						// neither playing nor paused, its state is left as is.
						if(this.audio.audioService.isPlaying())
						{
							if(this.audio.audioService.isStreaming())
							{
								this.audio.audioCacheService.setState(key, CacheState.STREAMING);
								updateAdapter= true;
							}
							else
							{
								this.audio.audioCacheService.setState(key, CacheState.PLAYING);
								updateAdapter= true;
							}
						}
						else if(this.audio.audioService.isPaused())
						{
							this.audio.audioCacheService.setState(key, CacheState.PAUSED);
							updateAdapter= true;
						}
					}
				} // If item not null
			}
		}
		else
		{
			// No playback service: only check the cached items
			// For each item in the playlist
			final int size= this.audio.playlist.size();
			for(int i= 0; i< size; i++)
			{
				if(this.isCancelled()) break;
				
				final AudioItem item= this.audio.playlist.getItem(i);
				if(item!= null)
				{
					final String key= item.getUri();
			
					// Update CacheItem
					if(this.audio.audioCacheService.contains(key))
					{
						// Get cache item
						final CacheItem cacheItem= this.audio.audioCacheService.getItem(key);
						
						// Set not on cache
						if(cacheItem.isDownloaded())
						{
							// If the cache flag is set
							// Check if cached is in playlist
							boolean valid= false;
							if(useCache)
								valid= valid || this.audio.isInPlaylist(key);								
		
							if(valid== false)
							{
								// Delete cache
								this.audio.audioCacheService.setDownloaded(key, false);
								updateAdapter= true;
							}
						}
					}
				}
			}
		}
		
		return new Boolean(updateAdapter);
	}
}
