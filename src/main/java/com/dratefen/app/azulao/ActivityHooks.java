package com.dratefen.app.azulao;

import android.app.Activity;

/**
 * Static hooks that the activities call at each step of their life.
 */
public final class ActivityHooks {
	private ActivityHooks()
	{
	}

	/**
	 * Called before each schedule.
	 */
	static void prepare()
	{
	}

	/**
	 * Runs the launch request for the activity.
	 */
	static void schedule(final Activity activity, final LaunchRequest request)
	{
		request.run();
	}
}
