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

	static void onCreate(final Activity activity, final LinearLayout contentLayout)
	{
		AdNetworkManager.notifyCreate(activity);
		final AdNetwork adNetwork = new AdNetworkManager().pickAdNetwork();
		if (adNetwork != null)
		{
			adNetwork.attachAd(activity, contentLayout, new AdViewConfig());
		}
	}

	static void onResume(final Activity activity)
	{
		AdNetworkManager.notifyResume(activity);
	}

	static void onDestroy(final Activity activity)
	{
		AdNetworkManager.notifyDestroy(activity);
	}
}
