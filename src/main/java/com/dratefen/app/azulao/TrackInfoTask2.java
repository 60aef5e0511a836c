package com.dratefen.app.azulao;

/**
 * The download cache map: one entry a track URL, with its cached file, its downloaded flag, its
 * state and its progress. AudioCacheMap holds the entries, and AudioCacheService hands each call on
 * to the map it holds.
 */
public interface TrackInfoTask2
{
	CacheItem getItem(String url);

	boolean contains(String url);

	boolean isCached(String url);

	CacheState getStatus(String url);

	String getCachePath();

	String getCacheName(String url);

	String createFilePath(String url);

	String getFilePath(String url);

	void setFilePath(String url, String path);

	void setDownloaded(String url, boolean downloaded);

	void setState(String url, CacheState state);

	void setProgress(String url, int percent);

	void setProgressState(String url, int percent, CacheState state);

	void setListener(CacheListener listener);
}
