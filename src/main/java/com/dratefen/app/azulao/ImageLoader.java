package com.dratefen.app.azulao;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Sets an image from the app's resources on a view.
 */
final class ImageLoader {
	private ImageLoader()
	{
	}

	static void loadImage(final ImageView view, final Resources resources, final int drawableId)
	{
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
