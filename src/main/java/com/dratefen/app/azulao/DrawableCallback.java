package com.dratefen.app.azulao;

import android.graphics.drawable.Drawable;

/**
 * A drawable callback just delivers a drawable 
 * to the calling request object.
 */
public interface DrawableCallback {
	/**
	 * Called when the drawable is loaded and ready
	 * as long as the drawable callback 
	 * is not null in the request.
	 */
	void onDrawableReady(Drawable drawable);
}
