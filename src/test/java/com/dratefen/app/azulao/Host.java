package com.dratefen.app.azulao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * Android's part under Robolectric, shared by the start runner and the tests: starts activities as
 * the system would and lets the main looper run what was posted to it.
 */
final class Host {
	/** The length that MediaPlayer gives every track, in ms, and the time it takes to prepare one. */
	static final int TRACK_MS = 500;
	static final int PREPARE_MS = 10;

	private static ServiceController<AudioService> audioService;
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
	 * Creates the playback service as Android does on the first bind, registers its binder for
	 * bindService, and lets MediaPlayer prepare and play each data source for TRACK_MS.
	 */
	static AudioService createAudioService()
	{
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioService.class);
		audioService = Robolectric.buildService(AudioService.class, intent).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			intent.getComponent(), audioService.get().onBind(intent));
		return audioService.get();
	}

	/**
	 * Hands a started intent to the running AudioService's onStartCommand, as Android hands every
	 * startService to the one instance.
	 * @return false when the intent names another service
	 */
	static boolean startAudioService(final Intent intent)
	{
		final ComponentName component = intent.getComponent();
		if (audioService == null || component == null || !AudioService.class.getName().equals(component.getClassName()))
		{
			return false;
		}
		audioService.get().onStartCommand(intent, 0, ++startId);
		return true;
	}

	/** Delivers the started intents at the head of the queue that name AudioService, then idles. */
	static void runAudioServiceCommands()
	{
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		while (application.peekNextStartedService() != null && startAudioService(application.peekNextStartedService()))
		{
			application.getNextStartedService();
		}
		idle();
	}

	/**
	 * Opens a screen as a user would: starts the launcher, clicks the screen's row and builds the
	 * activity that the click starts, with the services it binds in place.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> openScreen(final int launcherRow) throws Exception
	{
		createAudioService();
		final Activity000 launcher = startLauncher();
		final ListView list = launcher.getListView();
		list.performItemClick(list.getChildAt(launcherRow), launcherRow, launcherRow);
		final Intent next = shadowOf(launcher).getNextStartedActivity();
		final ActivityController<T> screen = Robolectric.buildActivity(
			(Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
		runServices();
		return screen;
	}

	/** Delivers every started intent to its service, then idles the main looper. */
	static void runServices()
	{
		runAudioServiceCommands();
	}
}
