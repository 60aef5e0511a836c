package com.dratefen.app.azulao;

import android.graphics.drawable.Drawable;

/**
 * This task delivers the drawable to the callback
 * fetched from the cache by its worker.
 */
final class DrawableFetch implements Runnable {
	
	final IconRequest request;
	final IconWorker worker;
	
	DrawableFetch(final IconWorker worker, final IconRequest request)
	{
		this.worker = worker;
		this.request = request;
	}

    /**
     * Reads the cache again when run. If the entry was evicted in between, no callback is made.
     */
    @Override
	public final void run()
	{
		if (request.callback != null)
		{
			final Drawable drawable = worker.loader.cache.get(request.index);
			if (drawable != null)
			{
				request.callback.onDrawableReady(drawable);
			}
		}
	}
}
