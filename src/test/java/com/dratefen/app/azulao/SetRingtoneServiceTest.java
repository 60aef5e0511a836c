/*
 * Tests the service that turns an audio item into a ringtone, notification or alarm sound. Each
 * test starts it with an intent and checks three results: the copied file in the matching public
 * folder, the row in the media store, and the device default for that type. It also checks the
 * broadcasts the service sends. A receiver registered before every test collects those broadcasts
 * by their short action names. `set` waits on `Host.runServices` before returning, so each test
 * can assert right after it. The remote case serves the track's bytes from a local HTTP server.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * One receiver instance per test instance, so each test only sees its own broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Short action names in arrival order, for example "RINGTONE_SET" or "ERROR".
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Host.MediaStoreProvider mediaStore;

	/** Listens as the screens' SetRingtoneReceiver does. */
	@Before
	public void listen()
	{
		// Recreated before each test; its `rows` map is keyed by the content URI that
		// `RingtoneManager` reports as the default.
		mediaStore = Host.createMediaStore();
		// The filter takes both outcome actions, so a test can check that only the expected one
		// arrived.
		final IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered not exported, so only broadcasts from inside the app reach the list.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				// Strips the common prefix, so "com.dratefen.app.azulao.SetRingtoneService.ERROR"
				// is stored as "ERROR".
				broadcasts.add(intent.getAction().replace("com.dratefen.app.azulao.SetRingtoneService.", ""));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** Starts the service as a screen's context menu does. */
	private void set(final String file, final int type) throws InterruptedException
	{
		set(new AudioItem(file, "Track 1", "", TrackType.ASSET, "Azulão", "", ""), type);
	}

	/**
	 * Passes the item, the asset folder it is read from and the target type, as the service's
	 * three intent extras.
	 */
	private void set(final AudioItem item, final int type) throws InterruptedException
	{
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item)
			.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", "Audio155417/playlist_624629_495624_155417")
			.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", type));
		// Runs the started service before returning, so the copy, the media store row and the
		// broadcast already exist when the test asserts.
		Host.runServices();
	}

	@Test
	public void anAssetTrackBecomesTheDefaultRingtoneNotificationAndAlarm() throws Exception
	{
		// Three parallel arrays indexed by `i`; for example, `i` = 1 pairs `TYPE_NOTIFICATION`
		// with the Notifications folder and the `IS_NOTIFICATION` flag.
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		final String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		final String[] kinds = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++)
		{
			set("track1.ogg", types[i]);
			// The default URI for the type is the key into the fake media store, so a missing row
			// fails here with a null.
			final ContentValues sound = mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			final File copy = new File(sound.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
			// Rules out an empty file created without its bytes being copied.
			assertTrue(copy.length() > 0);
			assertTrue(sound.getAsBoolean(kinds[i]));
		}
		// One broadcast per `set` call, in order, and no `ERROR` among them.
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void aRemoteTrackThatIsNotDownloadedIsReadFromItsServer() throws Exception
	{
		final byte[] track = Files.readAllBytes(Paths.get("stubs/remote1.ogg"));
		// Port 0 lets the system pick a free port, which the test reads back when it builds the
		// URI.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote1.ogg", exchange -> {
			// Declares the exact body length, so the client can read a complete file.
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.start();
		try
		{
			final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote1.ogg";
			// Proves nothing is cached at the path the cache map gives for this URI, so the
			// service has to fetch the track over HTTP.
			assertFalse(new File(new AudioCacheMap().createFilePath(uri)).exists());
			set(new AudioItem(uri, "Remote song", "", TrackType.REMOTE, "", "", ""), RingtoneManager.TYPE_RINGTONE);
			final ContentValues sound = mediaStore.rows.get(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
			assertEquals("Remote song", sound.getAsString(MediaStore.MediaColumns.TITLE));
			// The file recorded in the row holds exactly the served bytes.
			assertArrayEquals(track, Files.readAllBytes(Paths.get(sound.getAsString(MediaStore.MediaColumns.DATA))));
			assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
		}
		finally
		{
			// Stops the server even when an assertion fails, so its thread and port do not outlive
			// the test.
			server.stop(0);
		}
	}

	@Test
	public void aMissingTrackFileEndsInError() throws Exception
	{
		set("track9.ogg", RingtoneManager.TYPE_ALARM);
		// A track file that does not exist in the asset folder yields a single `ERROR` and no
		// `RINGTONE_SET`.
		assertEquals(Arrays.asList("ERROR"), broadcasts);
		// The failure leaves the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
