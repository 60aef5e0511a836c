/*
 * Tests two metadata loaders. `AssetMetadataTask` reads an asset track's tags. `HtmlFetcher` reads
 * a stream's status page and reports through `AdLoadListener`, calling `onAdResult` on success or
 * `onAdError` on failure. Each test gets a fresh local HTTP server on a free port, stopped
 * afterwards. The callbacks store their results in fields. `fetchStatus` waits on the task with a
 * five-second timeout and then idles `Host` before any assertion reads those fields.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Created before and stopped after every test, so contexts added by one test never serve
	 * another.
	 */
	private HttpServer server;
	/**
	 * Stays null unless the success callback runs; the error test relies on that.
	 */
	private TrackMetadata metadata;
	private String errorSource;
	private int errorCode;

	@Before
	public void startStreamServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopStreamServer()
	{
		server.stop(0);
	}

	@Test
	public void anAssetTracksInfoComesFromItsTags() throws Exception
	{
		Host.addAssetTrackTags();
		// A one-element array, because the lambda cannot assign a local variable.
		final TrackInfo[] loaded = new TrackInfo[1];
		final AssetMetadataTask task = new AssetMetadataTask(info -> loaded[0] = info);
		// one descriptor, not an array, as most screens pass it
		task.execute(RuntimeEnvironment.getApplication().getAssets()
			.openFd("Audio155417/playlist_624629_495624_155417/track1.ogg")).get(5, TimeUnit.SECONDS);
		// The callback can still be pending after `get` returns, so pending work is run before
		// `loaded[0]` is read.
		Host.idle();
		assertEquals("Morning song 17", loaded[0].title);
		assertEquals("Azulão", loaded[0].getArtist());
		assertEquals("Songs 155417", loaded[0].getAlbum());
		assertEquals("2010", loaded[0].getYear());
	}

	@Test
	public void aStreamsStatusPageGivesItsListenersBitrateAndSong() throws Exception
	{
		server.createContext("/7.html", exchange -> {
			// Seven comma-separated fields: current 3, status 1, peak 9, max 32, unique 2, bitrate
			// 128. The title is everything after the sixth comma, so its own comma must survive.
			final byte[] page = "<html><body>3,1,9,32,2,128,Song, with commas</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		fetchStatus();
		assertEquals(3, metadata.getCurrentListeners());
		assertEquals(1, metadata.getStatus());
		assertEquals(9, metadata.getPeakListeners());
		assertEquals(32, metadata.getMaxListeners());
		assertEquals(2, metadata.getUniqueListeners());
		assertEquals(128, metadata.getBitrate());
		assertEquals("Song, with commas", metadata.getSongTitle());
	}

	@Test
	public void aStreamWithoutStatusPageGivesTheErrorCallback() throws Exception
	{
		// No `/7.html` context is registered here, so the status request fails and the error
		// callback fires instead.
		final String stream = fetchStatus();
		assertNull(metadata);
		// The error reports the stream URL it was given, with code -1.
		assertEquals(stream, errorSource);
		assertEquals(-1, errorCode);
	}

	private String fetchStatus() throws Exception
	{
		// The fetcher is given the stream URL, yet the success test answers only at `/7.html` on
		// the same host and port, so that is where the page is read from.
		final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		new HtmlFetcher(new AdLoadListener() {
			@Override
			public void onAdResult(final TrackMetadata result)
			{
				metadata = result;
			}

			@Override
			public void onAdError(final String source, final int code)
			{
				errorSource = source;
				errorCode = code;
			}
		}).execute(new String[] { stream }).get(5, TimeUnit.SECONDS);
		Host.idle();
		return stream;
	}
}
