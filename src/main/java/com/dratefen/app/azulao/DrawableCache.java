package com.dratefen.app.azulao;

import android.graphics.drawable.Drawable;

/**
 * A cache of drawables keyed by icon index.
 */
public interface DrawableCache {
	/**
	 * <p>Retrieves the cached drawable.</p>
	 * @param key The key of the drawable being retrieved.
	 */
    Drawable get(int key);
	
	/**
	 * <p>Stores the drawable in the cache</p>
	 * @param key The key of the drawable to be stored.
	 * @param value The {@link Drawable} to be stored.
	 */
	void put(int key, Drawable value);
	
	/**
	 * <p>Indicates whether the cache contains the drawable being requested.</p>
	 * <p>The stored value may still fail to be retrieved, so always 
	 * do a null-check on the value returned by {@link #get(int)}.</p>
	 * @param key The key of the drawable to be looked up.
	 * @return <code>true</code> if the cache contains the 
	 * object, <code>false</code> otherwise. 
	 */
	boolean contains(int key);
}
