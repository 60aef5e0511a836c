/*
 * Reacts to the outcome of an asynchronous cache load started by AudioCacheService.loadCache. A
 * broadcast is acted on only when its file name matches the service's loadingFileName, so results
 * for any other file are ignored. A successful load swaps the parceled map in as the service's
 * cache. Each matching outcome is relayed as the service's own broadcast and clears the loading
 * state.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService pService)
	{
		super();
		service = pService;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if ("com.dratefen.app.azulao.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			final String filename = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
			if (filename != null && filename.equals( service.loadingFileName) )
			{
				// Only LOADED sets cacheFileName, so that field always names the file the current
				// map came from, and switchCache compares new names against it.
				service.cacheFileName = filename;
				final AudioCacheMap loadedCache = intent
						.getParcelableExtra("com.dratefen.app.azulao.extra.AUDIO_CACHE");
				service.cache = loadedCache;
				// Clearing a pending request for this same file keeps the saver receiver from
				// loading it a second time after the next save ends.
				if( filename.equals( service.pendingFileName))
				{
					service.pendingFileName = "";
				}

				// The map is assigned to the service before the LOADED broadcast goes out, so a
				// listener that queries the service afterwards sees the new map.
				loadedCache.setListener(new LoadedCacheListener( this));

				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.dratefen.app.azulao.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			final String filename = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
			if (filename != null && filename.equals( service.loadingFileName))
			{
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.dratefen.app.azulao.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			final String filename = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
			if (filename != null && filename.equals( service.loadingFileName))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
