package com.dratefen.app.azulao;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * Handles setting the drawable from the icon loader framework.
 */
public final class DrawableViewTarget implements DrawableCallback {
	
	/**
	 * Uses a {@link SoftReference} so the view can still
	 * be collected while a load is pending.
	 */
	private final SoftReference<ImageView> viewRef;
	
	/**
	 * The tag value the view must still carry for the drawable to be applied.
	 */
	private final int tagValue;
	
	public DrawableViewTarget(final ImageView v, final int tv)
	{
		viewRef = new SoftReference<>(v);
		tagValue = tv;
	}
	
	@Override
	public final void onDrawableReady(final Drawable defaultDrawable) 
	{
		final ImageView v = viewRef.get();
		if ((v != null))
		{
			/* 
			 * the tag ties the icon load request 
			 * back to the specific view
			 */
			final Object o = v.getTag();
			if ((o != null) 
				&& (o instanceof Integer))
			{
				final Integer id = (Integer) o;
				// Compares the unboxed tag. A view reused for another request carries a different
				// tag and is left untouched.
				if (id == tagValue)
				{
					// Clearing the tag turns a second delivery for the same request into a no-op.
					v.setTag(null);
					v.setImageDrawable(defaultDrawable);
				}
			}
		}
	}
}
