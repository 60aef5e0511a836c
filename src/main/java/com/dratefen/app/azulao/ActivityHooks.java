package com.dratefen.app.azulao;

import android.app.Activity;
import android.widget.LinearLayout;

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

	/**
	 * Called at the end of onCreate with the layout that holds the screen's content.
	 */
	static void onCreate(final Activity activity, final LinearLayout contentLayout)
	{
		AdNetworkManager.notifyCreate(activity);
		final AdNetwork adNetwork = new AdNetworkManager().pickAdNetwork();
		if (adNetwork != null)
		{
			adNetwork.attachAd(activity, contentLayout, new AdViewConfig());
		}
	}

	/**
	 * Called after super.onStart.
	 */
	static void onStart(final Activity activity)
	{
	}

	static void onRestart()
	{
	}

	/**
	 * Called after super.onResume.
	 */
	static void onResume(final Activity activity)
	{
		AdNetworkManager.notifyResume(activity);
	}

	/**
	 * Called before super.onPause.
	 */
	static void onPause(final Activity activity)
	{
	}

	/**
	 * Called at the end of onStop.
	 */
	static void onStop(final Activity activity)
	{
	}

	/**
	 * Called before super.onDestroy.
	 */
	static void onDestroy(final Activity activity)
	{
		AdNetworkManager.notifyDestroy(activity);
	}

	/**
	 * Called before super.onBackPressed, which may finish the activity.
	 */
	static void onBackPressed(final Activity activity)
	{
	}
}
