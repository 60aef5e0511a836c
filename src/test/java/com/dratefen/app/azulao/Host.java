package com.dratefen.app.azulao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Android's part under Robolectric, shared by the start runner and the tests: starts activities as
 * the system would and lets the main looper run what was posted to it.
 */
final class Host {
	private Host()
	{
	}

	/** Starts the activity that answers the launcher intent (MAIN, LAUNCHER) and waits for its icons. */
	static Activity000 startLauncher() throws InterruptedException
	{
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
			.queryIntentActivities(intent, 0);
		if (found.size() != 1 || !Activity000.class.getName().equals(found.get(0).activityInfo.name))
		{
			throw new IllegalStateException("the launcher intent resolves to " + found);
		}
		// a screen tall enough for every row, so that each row is built and asks for its icon
		RuntimeEnvironment.setQualifiers("h2000dp");
		final Activity000 launcher = Robolectric.buildActivity(Activity000.class, intent).setup().get();
		launcher.iconLoader.workerThread.join(5000);
		idle();
		return launcher;
	}

	/** Starts the activity that the given activity asked Android to start, as Android would. */
	static Activity startNext(final Activity from)
	{
		final Intent next = shadowOf(from).getNextStartedActivity();
		try
		{
			@SuppressWarnings("unchecked")
			final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(cls, next).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Runs what is due on the main looper. */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
