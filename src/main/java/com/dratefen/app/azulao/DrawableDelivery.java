package com.dratefen.app.azulao;

import android.graphics.drawable.Drawable;

/**
 * This task delivers the drawable to the callback
 * loaded from the cache by its worker.
 */
final class DrawableDelivery implements Runnable {
	
	final Drawable drawable;
	final IconRequest request;
	final IconWorker worker;
	
	DrawableDelivery(final IconWorker worker, final IconRequest request, final Drawable drawable)
	{
		this.worker = worker;
		this.request = request;
		this.drawable = drawable;
	}

    /**
     * Runs on the loader's handler thread. It delivers the drawable captured by the worker, even
     * if the cache has evicted it since.
     */
    @Override
	public final void run()
	{
		if (request.callback != null)
		{
			request.callback.onDrawableReady(drawable);
		}
	}
}
