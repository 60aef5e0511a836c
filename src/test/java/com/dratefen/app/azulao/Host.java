package com.dratefen.app.azulao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part under Robolectric, shared by the start runner and the tests: starts activities and
 * services as the system would and lets the main looper run what was posted to it.
 */
final class Host {
	/** The started services that have not stopped, by class name. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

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

	/**
	 * Hands each intent passed to startService to its service, as Android would: to the running
	 * instance, else to a new one. An IntentService handles it later on its own thread.
	 */
	static void deliverServices()
	{
		services.values().removeIf(service -> service.get().getApplication() != RuntimeEnvironment.getApplication());
		for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
		{
			final String name = intent.getComponent().getClassName();
			if (!services.containsKey(name))
			{
				try
				{
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}
			services.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * Delivers the started intents, waits until each IntentService has handled them, destroys the
	 * services that stopped themselves and delivers their broadcasts.
	 */
	static void runServices() throws ReflectiveOperationException
	{
		deliverServices();
		final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		for (final ServiceController<? extends Service> service : services.values().toArray(new ServiceController<?>[0]))
		{
			if (service.get() instanceof IntentService)
			{
				shadowOf((Looper) looper.get(service.get())).idle();
			}
			if (shadowOf(service.get()).isStoppedBySelf())
			{
				services.remove(service.get().getClass().getName());
				service.destroy();
			}
		}
		idle();
	}
}
