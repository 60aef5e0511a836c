package com.dratefen.app.azulao;

/**
 * Broadcasts each state change of a map read from a cache file.
 */
final class LoadedCacheListener implements CacheListener
{
	final AudioCacheService$AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(final AudioCacheService$AudioCacheLoaderReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onStateChanged(final String url, final CacheState state)
	{
		receiver.service.broadcastStatus(url, state);
	}
}
