package com.dratefen.app.azulao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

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
