package com.dratefen.app.azulao;

/**
 * One entry of the download cache map. The map changes its fields; callers read them.
 */
public final class CacheItem
{
	String filePath = "";
	boolean downloaded;
	CacheState state = CacheState.NONE;
	int progress;

	/**
	 * A new entry with no file, not downloaded, in state NONE.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	public CacheState getState()
	{
		return state;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}
}
