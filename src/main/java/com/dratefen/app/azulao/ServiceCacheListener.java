package com.dratefen.app.azulao;

/**
 * Broadcasts each state change of the map that the service starts with.
 */
final class ServiceCacheListener implements CacheListener
{
	final AudioCacheService service;

	ServiceCacheListener(final AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStateChanged(final String url, final CacheState state)
	{
		service.broadcastStatus(url, state);
	}
}
