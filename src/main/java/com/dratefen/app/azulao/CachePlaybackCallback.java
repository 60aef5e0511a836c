package com.dratefen.app.azulao;

/**
 * Ends a deleteCache: once the file is gone, the entry is marked not downloaded and READY, and
 * DELETED is broadcast. A file that could not be deleted leaves the entry as it is.
 */
final class CachePlaybackCallback
{
	final AudioCacheService service;
	final String uri;
	final String path;

	CachePlaybackCallback(final AudioCacheService service, final String uri, final String path)
	{
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onFileChecked(final boolean deleted)
	{
		if (deleted)
		{
			service.setDownloaded(uri, false);
			service.setState(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		}
	}
}
