/*
 * Checks the cache service against a local HTTP server on a free port. Each test sends a DOWNLOAD
 * or DELETE intent through startService, and Host.runServices hands it to the instance bound in
 * setup. The test then reads the cache's state, file and map through the same reference. Setup
 * binds first and picks a cache file name inside the connection callback, so every intent reaches
 * the instance the field holds.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private byte[] track;
	private HttpServer server;
	private String base;
	private AudioCacheService cache;

	/** Serves /remote1.ogg; every other address answers 404. Then binds the cache service as a screen does. */
	@Before
	public void serveAndBind() throws Exception
	{
		// The served bytes are a real asset track, so the downloaded file can be compared with
		// them byte for byte.
		track = Files.readAllBytes(Paths.get("src/main/assets/Audio155418/playlist_624629_495624_155418/track1.ogg"));
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/remote1.ogg"))
			{
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				// The length is sent ahead of the body; in the 404 branch, -1 means no body at
				// all.
				exchange.sendResponseHeaders(200, track.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(track);
				}
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		// The service must exist and its binder be registered before bindService, or the bind has
		// nothing to connect to; Host.idle then runs onServiceConnected, which sets cache.
		Host.createCacheService();
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder binder)
			{
				cache = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
				cache.switchCache("Audio155418_cache.dat");
			}

			@Override
			public void onServiceDisconnected(final ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		Host.idle();
		// Delivers whatever the bind recorded as started; Host skips an action-less intent for a
		// bound service, so no command runs twice.
		Host.runServices();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	/** Sends an action as the screens do when they hold no bound service. */
	private void send(final String action, final String uri) throws InterruptedException
	{
		app.startService(new Intent(app, AudioCacheService.class)
			.setAction("com.dratefen.app.azulao.AudioCache.action." + action)
			.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri)
			.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false));
		// The download tests read the result as soon as this returns, so the delivered DOWNLOAD
		// must have finished by then; DELETE is polled for separately.
		Host.runServices();
	}

	@Test
	public void downloadPutsTheTrackInTheCacheAndTheMapSurvivesASaveAndALoad() throws Exception
	{
		final String url = base + "remote1.ogg";
		send("DOWNLOAD", url);
		assertTrue(cache.isCached(url));
		assertEquals(CacheState.DOWNLOADED, cache.getItem(url).getState());
		assertArrayEquals(track, Files.readAllBytes(Paths.get(cache.getFilePath(url))));

		// Switching to another cache file name and back, with runServices after each switch, shows
		// the entry is absent from the other map and comes back with the first.
		cache.switchCache("Audio155420_cache.dat");
		Host.runServices();
		assertFalse(cache.contains(url));
		cache.switchCache("Audio155418_cache.dat");
		Host.runServices();
		assertTrue(cache.getItem(url).isDownloaded());
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		final String url = base + "remote1.ogg";
		send("DOWNLOAD", url);
		final File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());

		send("DELETE", url);
		// Waits for the deletion through Host.waitFor, for 10 s at most, instead of assuming it
		// finished when send returned.
		Host.waitFor(() -> !cache.isCached(url));
		assertFalse(file.exists());
		// A deleted entry reports READY again rather than an absent or error state.
		assertEquals(CacheState.READY, cache.getStatus(url));
	}

	@Test
	public void aDownloadThatAnswers404EndsInTheErrorState() throws Exception
	{
		// Every path except /remote1.ogg gets 404 from the server.
		final String url = base + "gone.ogg";
		send("DOWNLOAD", url);
		assertEquals(CacheState.ERROR, cache.getStatus(url));
		assertFalse(cache.isCached(url));
		// No partial file is left at the path the cache would have used.
		assertFalse(new File(cache.getFilePath(url)).exists());
	}
}
