package com.dratefen.app.azulao;

/**
 * Told by the cache map when an entry's state changes.
 */
public interface CacheListener
{
	void onStateChanged(String url, CacheState state);
}
