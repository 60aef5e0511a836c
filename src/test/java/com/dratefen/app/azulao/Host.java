package com.dratefen.app.azulao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Android's part under Robolectric, shared by the start runner and the tests: starts activities and
 * services as the system would and lets the main looper run what was posted to it.
 */
final class Host {
	/** The length that MediaPlayer gives every track, in ms, and the time it takes to prepare one. */
	static final int TRACK_MS = 500;
	static final int PREPARE_MS = 10;

	/** The services that run and have not stopped, by class name. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The services that a connection holds: stopSelf does not end them. */
	private static final Set<String> bound = new HashSet<>();
	private static int startId;
	/** The cache service of the screen that openScreen opened. */
	static AudioCacheService cacheService;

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

	/**
	 * Opens a screen as a user would: starts the launcher, clicks the screen's row and builds the
	 * activity that the click starts, with the services it binds in place.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> openScreen(final int launcherRow) throws Exception
	{
		mediaServer();
		// the cache service answers binds of its own intent; AudioService, made last, every other bind
		cacheService = createCacheService();
		createAudioService();
		addAssetTrackTags();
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
	 * Starts the stand-in media server of stubs/ on port 8765 once for all the tests, on a copy of its
	 * files that a test may change, and stops it when the tests end. Where a media server already
	 * answers there (the README's start command), the tests use that one and the stubs/ files it serves.
	 * @return the folder that the server serves
	 */
	static Path mediaServer() throws Exception
	{
		final String started = System.getProperty("azulao.media");
		if (started != null)
		{
			return Path.of(started);
		}
		Path media = Path.of("stubs");
		if (!answers())
		{
			media = Files.createTempDirectory("media");
			for (String name : new String[] { "remote1.ogg", "remote2.ogg", "remote3.ogg", "live.ogg", "more.m3u" })
			{
				Files.copy(Path.of("stubs", name), media.resolve(name));
			}
			final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/MediaServer.java", "8765", media.toString()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; !answers(); i++)
			{
				if (i == 600 || !server.isAlive())
				{
					throw new IOException("the media server did not start");
				}
				Thread.sleep(50);
			}
		}
		System.setProperty("azulao.media", media.toString());
		return media;
	}

	private static boolean answers()
	{
		try (Socket socket = new Socket("127.0.0.1", 8765))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Runs what is due on the main looper. */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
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

	/**
	 * Creates a bound service as bindService with BIND_AUTO_CREATE would, and registers its binder,
	 * so that bindService connects (after an idle) and startService reaches the same instance.
	 */
	private static <T extends Service> T createBoundService(final Class<T> cls)
	{
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		final ServiceController<T> service = Robolectric.buildService(cls, intent).create();
		services.put(cls.getName(), service);
		bound.add(cls.getName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			intent.getComponent(), service.get().onBind(intent));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			intent, intent.getComponent(), service.get().onBind(intent));
		return service.get();
	}

	/** Creates the playback service and lets MediaPlayer prepare and play each data source for TRACK_MS. */
	static AudioService createAudioService()
	{
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
		return createBoundService(AudioService.class);
	}

	static AudioCacheService createCacheService()
	{
		return createBoundService(AudioCacheService.class);
	}

	/**
	 * Hands the next intent passed to startService to its service, as Android would: to the running
	 * instance, else to a new one. An IntentService handles it later on its own thread.
	 * @return the service, or null when no intent is left
	 */
	static ServiceController<? extends Service> deliverService()
	{
		services.values().removeIf(service -> service.get().getApplication() != RuntimeEnvironment.getApplication());
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null)
		{
			return null;
		}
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
		// Robolectric records bindService among the started services too: that intent has no action.
		if (intent.getAction() != null || !bound.contains(name))
		{
			services.get(name).withIntent(intent).startCommand(0, ++startId);
		}
		return services.get(name);
	}

	/**
	 * Delivers the started intents one by one: each IntentService handles its intent on its own
	 * thread and is destroyed once it stopped itself, and the main looper then delivers the
	 * broadcasts.
	 */
	static void runServices()
	{
		try
		{
			final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			for (ServiceController<? extends Service> service = deliverService(); service != null; service = deliverService())
			{
				if (service.get() instanceof IntentService)
				{
					shadowOf((Looper) looper.get(service.get())).idle();
				}
				if (shadowOf(service.get()).isStoppedBySelf() && !bound.contains(service.get().getClass().getName()))
				{
					services.remove(service.get().getClass().getName());
					service.destroy();
				}
				idle();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		idle();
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

	/** The Vorbis comments that Android reads into MediaMetadataRetriever's keys. */
	private static final Map<String, Integer> VORBIS_KEYS = Map.of("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE,
		"ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST, "ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM,
		"DATE", MediaMetadataRetriever.METADATA_KEY_DATE, "YEAR", MediaMetadataRetriever.METADATA_KEY_YEAR);

	/**
	 * Gives ShadowMediaMetadataRetriever the tags of each asset track, as a device reads them from the
	 * track's Vorbis comment header. Robolectric keys a file descriptor data source by the descriptor
	 * object and the offset, which differ at each openFd; here the key is the track's first bytes, so
	 * that each opening of an asset meets its tags.
	 */
	static void addAssetTrackTags() throws IOException
	{
		DataSource.setFileDescriptorTransform(Host::firstBytes);
		try (Stream<Path> files = Files.walk(Paths.get("src/main/assets")))
		{
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".ogg"))::iterator)
			{
				final byte[] bytes = Files.readAllBytes(file);
				final DataSource source = DataSource.toDataSource(key(bytes, Math.min(KEY_BYTES, bytes.length)));
				for (Map.Entry<String, String> tag : vorbisComments(bytes).entrySet())
				{
					if (VORBIS_KEYS.containsKey(tag.getKey()))
					{
						ShadowMediaMetadataRetriever.addMetadata(source, VORBIS_KEYS.get(tag.getKey()), tag.getValue());
					}
				}
			}
		}
	}

	private static final int KEY_BYTES = 256;

	private static String firstBytes(final FileDescriptor fd, final long offset)
	{
		// a positional read, which leaves the descriptor's own position alone; the stream stays open,
		// as closing it would close the descriptor
		final ByteBuffer bytes = ByteBuffer.allocate(KEY_BYTES);
		try
		{
			new FileInputStream(fd).getChannel().read(bytes, offset);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return key(bytes.array(), bytes.position());
	}

	private static String key(final byte[] bytes, final int length)
	{
		return "bytes:" + Arrays.toString(Arrays.copyOf(bytes, length));
	}

	/** The comments (NAME=value, names in capitals) of an Ogg Vorbis file's comment header. */
	static Map<String, String> vorbisComments(final byte[] ogg)
	{
		// the packets are the pages' bodies one after the other: 27 header bytes, a segment table, the body
		final ByteArrayOutputStream packets = new ByteArrayOutputStream();
		for (int page = 0; page + 27 <= ogg.length; )
		{
			final int segments = ogg[page + 26] & 0xff;
			int size = 0;
			for (int i = 0; i < segments; i++)
			{
				size += ogg[page + 27 + i] & 0xff;
			}
			packets.write(ogg, page + 27 + segments, size);
			page += 27 + segments + size;
		}
		final byte[] body = packets.toByteArray();
		// the comment header: 3, "vorbis", the vendor string, the number of comments, then each comment;
		// lengths are 32-bit little-endian
		final ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		in.position(new String(body, StandardCharsets.ISO_8859_1).indexOf("\u0003vorbis") + 7);
		final int vendor = in.getInt();
		in.position(in.position() + vendor);
		final Map<String, String> comments = new HashMap<>();
		for (int n = in.getInt(); n > 0; n--)
		{
			final byte[] comment = new byte[in.getInt()];
			in.get(comment);
			final String text = new String(comment, StandardCharsets.UTF_8);
			final int equals = text.indexOf('=');
			comments.put(text.substring(0, equals).toUpperCase(Locale.ROOT), text.substring(equals + 1));
		}
		return comments;
	}
}
