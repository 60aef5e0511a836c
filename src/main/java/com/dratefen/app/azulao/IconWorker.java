package com.dratefen.app.azulao;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * The worker processes the icon requests queued in its loader.
 */
final class IconWorker implements Runnable {
	final IconLoader loader;
	
	/**
	 * Create a new worker for the supplied loader.
	 */
	private IconWorker(final IconLoader loader)
	{
		this.loader = loader;
	}

	IconWorker(final IconLoader loader, final byte marker)
	{
		this(loader);
	}

	/**
	 * Processes requests until the queue is empty,
	 * delivering drawable callbacks through the
	 * loader's handler. The cache contains the loaded icons.
	 */
    @Override
	public final void run()
	{
		// Locks only this worker, so runs of it on two threads take turns. The requests list
		// itself is not locked here.
		synchronized (this)
		{
			while (loader.requests.size() > 0)
			{
				// Removes from the head, so requests are served oldest first.
				final IconRequest request = loader.requests.remove(0);
				
				if (request != null) 
				{
					// serve from the cache when the drawable is already there
					if (loader.cache.contains(request.index)
						&& loader.cache.get(request.index) != null)
					{
						loader.mainHandler.post(new DrawableFetch(this, request));
						continue;
					}

					Context context = null;
					if (loader.contextRef != null)
					{
						context = loader.contextRef.get();
					}
					TypedArray iconArray = null;
					if (loader.iconArrayRef != null)
					{
						iconArray = loader.iconArrayRef.get();
					}
					
					// The array was collected or never obtained, so it is obtained again from the
					// context's resources.
					if ((iconArray == null) && (context != null))
					{
						loader.reload(context.getResources());
						if (loader.iconArrayRef != null)
						{
							iconArray = loader.iconArrayRef.get();
						}
					}

					if (context != null)
					{
						// don't load icons if no useful icon array exists
						if ((iconArray != null) && (request != null) 
							&& (request.index >= 0) && (request.index < 0xFFFFFF))
						{
							if (request.index < iconArray.length())
							{
								try
								{
									final Drawable drawable = iconArray.getDrawable(request.index);
									if (drawable != null)
									{
										// Cached before posting, so later requests for the same
										// index are served from the cache.
										loader.cache.put(request.index, drawable);
										loader.mainHandler.post(new DrawableDelivery(this, request, drawable));
									}
								}
								catch (Resources.NotFoundException ex)
								{
									// missing resources are skipped
								}
							}
						}
					}
				}
			}
		}
	}
}
