package com.dratefen.app.azulao;

import android.app.Activity;

/**
 * App-wide set-up that each screen asks for last in its onCreate: the analytics service.
 */
final class AppInitializer {
	private AppInitializer()
	{
	}

	static void init(final Activity activity)
	{
		Analytics.initAnalytics();
	}
}
