package com.dratefen.app.azulao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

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

	/**
	 * Opens a screen as a user would: starts the launcher, clicks the screen's row and builds the
	 * activity that the click starts, with the services it binds in place.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> openScreen(final int launcherRow) throws Exception
	{
		createAudioService();
		createCacheService();
		final Activity000 launcher = startLauncher();
		final ListView list = launcher.getListView();
		list.performItemClick(list.getChildAt(launcherRow), launcherRow, launcherRow);
		final Intent next = shadowOf(launcher).getNextStartedActivity();
		final ActivityController<T> screen = Robolectric.buildActivity(
			(Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
		runServices();
		return screen;
	}


	/**
	 * Delivers every started intent as Android would: AudioService's and AudioCacheService's to their
	 * running instances, and each IntentService's (the playlist managers, the cache's loader, saver
	 * and downloader, SetRingtoneService) to a new instance that works on its own thread until it
	 * stops itself; after each, the main looper runs so that the broadcasts arrive.
	 */
	static void runServices()
	{
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent next = app.getNextStartedService(); next != null; next = app.getNextStartedService())
		{
			final String name = next.getComponent().getClassName();
			if (AudioService.class.getName().equals(name))
			{
				startAudioService(next);
			}
			else if (AudioCacheService.class.getName().equals(name))
			{
				// Robolectric records bindService among the started services too: that intent has no action.
				if (next.getAction() != null && cacheService != null)
				{
					cacheService.onStartCommand(next, 0, ++startId);
				}
			}
			else
			{
				final Class<? extends IntentService> cls;
				try
				{
					cls = Class.forName(name).asSubclass(IntentService.class);
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
				final ServiceController<? extends IntentService> service = Robolectric.buildService(cls, next)
					.create().startCommand(0, ++startId);
				try
				{
					waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
				}
				catch (InterruptedException e)
				{
					throw new IllegalStateException(e);
				}
				service.destroy();
			}
			idle();
		}
		idle();
	}

	/** The running AudioCacheService, to which Android delivers the intents that start it. */
	static AudioCacheService cacheService;

	/** Creates AudioCacheService, as bindService with BIND_AUTO_CREATE would, and registers its binder. */
	static AudioCacheService createCacheService()
	{
		final Application app = RuntimeEnvironment.getApplication();
		final Intent intent = new Intent(app, AudioCacheService.class);
		cacheService = Robolectric.buildService(AudioCacheService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), cacheService.onBind(intent));
		return cacheService;
	}

	/** Lets the main looper run until the condition holds, while background threads work (10 s at most). */
	static void waitFor(final BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		if (!done.getAsBoolean())
		{
			throw new IllegalStateException("timed out");
		}
	}

	/** Puts the device's media store in place: it keeps the rows inserted into it and tells their MIME type. */
	static MediaStoreProvider createMediaStore()
	{
		return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	public static final class MediaStoreProvider extends ContentProvider {
		final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();
		private final AtomicLong lastId = new AtomicLong();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(final Uri table, final ContentValues values)
		{
			final Uri row = ContentUris.withAppendedId(table, lastId.incrementAndGet());
			rows.put(row, values);
			return row;
		}

		@Override
		public int delete(final Uri table, final String where, final String[] args)
		{
			final int before = rows.size();
			rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
			return before - rows.size();
		}

		@Override
		public String getType(final Uri row)
		{
			final ContentValues values = rows.get(ContentProvider.getUriWithoutUserId(row));
			return values != null ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public Cursor query(final Uri uri, final String[] columns, final String where, final String[] args, final String order)
		{
			return null;
		}

		@Override
		public int update(final Uri uri, final ContentValues values, final String where, final String[] args)
		{
			return 0;
		}
	}
}
