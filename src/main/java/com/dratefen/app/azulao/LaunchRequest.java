package com.dratefen.app.azulao;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from the activity that asked for it, when the hooks run it.
 */
final class LaunchRequest implements Runnable {
	final Activity activity;
	final Intent intent;

	LaunchRequest(final Activity a, final Intent i)
	{
		activity = a;
		intent = i;
	}

	@Override
	public final void run()
	{
		activity.startActivity(intent);
	}
}
