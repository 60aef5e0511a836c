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
	
	public DrawableViewTarget(final ImageView view, final int tagValue)
	{
		viewRef = new SoftReference<>(view);
		this.tagValue = tagValue;
	}
	
	@Override
	public final void onDrawableReady(final Drawable drawable) 
	{
		final ImageView view = viewRef.get();
		if ((view != null))
		{
			/* 
			 * the tag ties the icon load request 
			 * back to the specific view
			 */
			final Object tag = view.getTag();
			if ((tag != null) 
				&& (tag instanceof Integer))
			{
				final Integer id = (Integer) tag;
				// Compares the unboxed tag. A view reused for another request carries a different
				// tag and is left untouched.
				if (id == tagValue)
				{
					// Clearing the tag turns a second delivery for the same request into a no-op.
					view.setTag(null);
					view.setImageDrawable(drawable);
				}
			}
		}
	}
}
