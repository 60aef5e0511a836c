package com.dratefen.app.azulao;

/**
 * A queued request for the worker to load an icon drawable.
 */
final class IconRequest {

	/**
	 * An optional callback to receive the drawable when it has been 
	 * loaded and retrieved from the cache.
	 */
    public DrawableCallback callback;
	
	/**
	 * The identifier of the drawable to be retrieved from the icon cache. 
	 */
	public int index;
	
	/**
	 * A reference to the icon loader creating this request.
	 */
    final IconLoader loader;
	
	/** 
	 * Creates a new icon request for the given loader object.
	 */
    private IconRequest(final IconLoader loader)
	{
		this.loader = loader;
	}

	/**
	 * The byte marker is unused and only gives access to the private constructor. The index
	 * defaults to 0 until it is set.
	 */
	IconRequest(final IconLoader loader, final byte marker)
	{
		this(loader);
	}
}
