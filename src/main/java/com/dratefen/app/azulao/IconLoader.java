package com.dratefen.app.azulao;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader {
	/**
	 * The cache loaded with the icons.
	 */
	final DrawableCache cache;
	
	/**
	 * Handler of the creating thread, used to deliver the loaded drawables. 
	 */
	final Handler mainHandler = new Handler();
	
	/**
	 * The icon loader queue of requests.
	 */
	final ArrayList<IconRequest> requests;
	
	/**
	 * The worker dispatching the requests in a background thread.
	 */
	final IconWorker worker = new IconWorker(this, (byte) 0);
	
	WeakReference<Context> contextRef = null;
	WeakReference<TypedArray> iconArrayRef = null;
	
	private int iconArrayResId = 0x0;
	/**
	 * Created together with the loader but not started here. When run, it drains the requests
	 * list.
	 */
	Thread workerThread = new Thread(worker);
	
	/**
	 * Creates a new icon loader with the request queue and 
	 * drawable cache being used.
	 */
	IconLoader(final DrawableCache cache, final Context context)
	{
		this.cache = cache;
		requests = new ArrayList<>();
		// Recorded so that reload obtains the same array again.
		iconArrayResId = R.array.activity_000_icons;
		contextRef = new WeakReference<>(context);
		final Resources resources = context.getResources();
		// If there are no resources, iconArrayRef stays null and the worker tries reload later.
		if (resources != null)
		{
			// Held weakly, so the array can be collected at any time. Readers must handle a null
			// get by reloading.
			iconArrayRef = new WeakReference<>(
				resources.obtainTypedArray(
					R.array.activity_000_icons));
		}
	}
	
	/**
	 * Release the TypedArray resource, allowing
	 * it to be reloaded later on.
	 */
	public final void release()
	{
		if (iconArrayRef != null)
		{
			final TypedArray iconArray = iconArrayRef.get();
			if (iconArray != null)
			{
				// A recycled TypedArray must not be read again. The reference is cleared so readers
				// reload it.
				iconArray.recycle();
				iconArrayRef = null;
			}
		}
	}
	
	/**
	 * Release the icon array and obtain it again from the given resources.
	 */
	public final void reload(final Resources resources)
	{
		release();
		if (resources != null)
		{
			iconArrayRef = new WeakReference<>(
				resources.obtainTypedArray(
					iconArrayResId));
		}
	}
}
