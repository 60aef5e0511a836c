/*
 * Mirrors FileDownloader progress into the service's cache map and relays it to the rest of the
 * app. Every branch first requires a non-empty FROM_URI that the map already contains, so
 * downloads for URLs the current map does not know are ignored. Downloading and downloaded
 * outcomes are rebroadcast with their target path. A cancellation only updates the entry's state,
 * and an error is rebroadcast with or without a message.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(final AudioCacheService pService)
	{
		super();
		service = pService;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if ("com.dratefen.app.azulao.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			final String uri = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& service.cache.contains(uri))
			{
				final String file = intent
						.getStringExtra("com.dratefen.app.azulao.extra.TO_PATH");
				service.cache.setState(uri, CacheState.DOWNLOADING);
				service.broadcastDownloading(uri, file);
			}
		}
		if ("com.dratefen.app.azulao.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			final String uri = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& service.cache.contains(uri))
			{
				final String pathname = intent
						.getStringExtra("com.dratefen.app.azulao.extra.TO_PATH");

				// Both the downloaded flag and the state are set on the entry; AUTOPLAY defaults
				// to false and is passed through unchanged to the relayed broadcast.
				service.cache.setDownloaded(uri, true);
				service.cache.setState(uri, CacheState.DOWNLOADED);

				final boolean autoPlay = intent
						.getBooleanExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uri, pathname, autoPlay);
			}
		}
		else if ("com.dratefen.app.azulao.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			final String uri = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& service.cache.contains(uri))
			{
				// A cancellation is recorded in the map only; no broadcast is sent for it.
				service.cache.setState(uri, CacheState.CANCELLED);
			}
		}
		else if ("com.dratefen.app.azulao.FileDownloader.broadcast.ERROR".equals(action))
		{
			final String uri = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& service.cache.contains(uri))
			{
				service.cache.setState(uri, CacheState.ERROR);
				final String message = intent.getStringExtra( "com.dratefen.app.azulao.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is forwarded through broadcastErrorFile, which carries
				// it in the FILE extra; a missing or empty message yields the generic error with
				// an empty FILE.
				if( message != null && message.length() > 0)
				{
					service.broadcastErrorFile( message);
				}
				else
				{
					service.broadcastError();
				}
			}
		}
	}
}
