package com.dratefen.app.azulao;

/**
 * The download cache's settings: caching is on, and downloads left queued are started again.
 */
final class CacheFlags
{
	private CacheFlags()
	{
	}

	/**
	 * When false, nothing is downloaded or deleted, and every downloaded mark is cleared.
	 */
	static boolean isCacheEnabled()
	{
		return true;
	}

	/**
	 * When true, entries still QUEUED are downloaded again.
	 */
	static boolean isQueueDownloadEnabled()
	{
		return true;
	}
}
