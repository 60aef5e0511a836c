/*
 * Stores drawables as bitmaps in a Picasso LruCache keyed by the decimal string of the int key,
 * and wraps them back into BitmapDrawables on read. The context is held weakly for its resources,
 * so get returns null once the context is gone, even if the bitmap is still cached.
 */
package com.dratefen.app.azulao;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache {
	
	private final LruCache lruCache;
	private WeakReference<Context> contextRef = null;
	
	public LruDrawableCache(final Context context)
	{
		lruCache = new LruCache(context);
		contextRef = new WeakReference<>(context);
	}
	
	@Override
	public final Drawable get(final int key)
	{
		// Key 42 is looked up as the string 42, and put and contains use the same conversion.
		final Bitmap result = lruCache.get(Integer.toString(key));
		Resources resources = null;
		if (contextRef != null)
		{
			final Context context = contextRef.get();
			if (context != null)
			{
				resources = context.getResources();
			}
		}
		return (result != null) && (resources != null)
			? new BitmapDrawable(resources, result) : null;
	}
	
	@Override
	public final void put(final int key, final Drawable value)
	{
		Bitmap bitmap;
		if (value instanceof BitmapDrawable)
		{
			bitmap = ((BitmapDrawable) value).getBitmap();
		}
		else
		{
			// Drawables without an intrinsic size report a value of zero or less. Clamping to 1
			// keeps createBitmap from throwing, so such a drawable is stored as a 1x1 bitmap.
			int width = value.getIntrinsicWidth();
			width = width <= 0 ? 1 : width;
			int height = value.getIntrinsicHeight();
			height = height <= 0 ? 1 : height;
			bitmap = Bitmap.createBitmap(width, 
				height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			value.setBounds(0, 0, canvas.getWidth(), 
				canvas.getHeight());
			value.draw(canvas);
		}
		if (bitmap != null)
		{
			lruCache.set(Integer.toString(key), bitmap);
		}
	}
	
	@Override
	public final boolean contains(final int key)
	{
		// Checks only that the bitmap is cached, so get can still return null when the context has
		// been collected.
		return lruCache.get(Integer.toString(key)) != null;
	}
}
