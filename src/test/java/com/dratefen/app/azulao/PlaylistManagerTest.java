/*
 * Drives the playlist manager services as the screens do, through EXPAND, SAVE, LOAD and CANCEL
 * intents built by request, then runs the queued services with the Host helpers. Results are read
 * from three places shared between the steps: the manager class's static current playlist and
 * status, the broadcasts recorded on the application's shadow, and the JSON file in the app's
 * private files. A call to broadcasts drains that record, so each test reads it after a step to
 * see only that step's broadcasts. The last test also runs a local HTTP server to expand M3U
 * entries and to hold a request open while a cancel arrives.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix for every extra key; the key name is appended to it, as in EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.dratefen.app.azulao.PlaylistManager.extra.";
	private static final String FOLDER = "Audio155417/playlist_624629_495624_155417";
	private static final String FILE = "Audio155417_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent request(final String screen, final String action)
	{
		// The action is namespaced by the screen name; Audio155417 maps to its own manager class
		// and any other name maps to Audio155418_PlaylistManager.
		return new Intent("com.dratefen.app.azulao." + screen + ".PlaylistManager.action." + action, null, app,
			screen.equals("Audio155417") ? Audio155417_PlaylistManager.class : Audio155418_PlaylistManager.class);
	}

	/** Does what screen 155417 does to have its playlist expanded from its arrays and saved. */
	private Playlist expandAndSave() throws Exception
	{
		// The returned path is not needed here; the call is made before expanding so the M3U entry
		// among the track files can be read from the media server.
		Host.mediaServer();
		// Expansion works on the manager's current playlist, so an empty one carrying only the
		// folder is put in place first.
		Audio155417_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setFolder(FOLDER).build());
		app.startService(request("Audio155417", "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio155417_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio155417_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio155417_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio155417_track_types).putExtra(EXTRA + "FILENAME", FILE)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// startService only queues the intent; nothing is expanded or saved until the services are
		// run here.
		Host.runServices();
		return Audio155417_PlaylistManager.getCurrentPlaylist();
	}

	private List<String> broadcasts()
	{
		final List<String> actions = new ArrayList<>();
		for (final Intent intent : shadowOf(app).getBroadcastIntents())
		{
			// The greedy pattern keeps only the text after the last dot, so an intent with action
			// ending in .PLAYLIST_SAVED and no status extra becomes "PLAYLIST_SAVED null".
			actions.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(EXTRA + "STATUS"));
		}
		// Clearing the record means the next call returns only broadcasts sent after this one.
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	private PlaylistStatus load(final long maxAge) throws Exception
	{
		// The current playlist is cleared first so that a failed load leaves null, which the stale
		// case asserts.
		Audio155417_PlaylistManager.setCurrentPlaylist(null);
		app.startService(request("Audio155417", "LOAD").putExtra(EXTRA + "FILENAME", FILE)
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		Host.runServices();
		return Audio155417_PlaylistManager.getStatus(app);
	}

	@Test
	public void expandGivesTheScreensTracksAndSavesThem() throws Exception
	{
		final Playlist expanded = expandAndSave();
		final List<String> titles = new ArrayList<>();
		for (final AudioItem item : expanded.getTracks())
		{
			titles.add(item.getTitle());
		}
		// the M3U entry, last, gives way to the tracks it lists
		final List<String> expected = new ArrayList<>(List.of(app.getResources().getStringArray(R.array.Audio155417_track_titles)));
		// The final title is swapped for the first M3U track and the second is appended, so the
		// list grows by one.
		expected.set(expected.size() - 1, "More song 2");
		expected.add("More song 3");
		assertEquals(expected, titles);
		assertEquals(FOLDER, expanded.getFolder());
		assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, Audio155417_PlaylistManager.getStatus(app));
		// A non-empty file in the app's private storage shows the SAVE_AFTER_EXPANDING extra took
		// effect.
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void expandKeepsTheShuffledOrderTheRepeatModeAndTheCurrentTrack() throws Exception
	{
		final Playlist base = new PlaylistExpander(app).setFolder(FOLDER).setTracks(app, R.array.Audio155432_track_files,
			R.array.Audio155432_track_titles, R.array.Audio155432_track_descriptions, R.array.Audio155432_track_types).build();
		base.setCurrentIndex(1);
		base.setRepeatMode(RepeatMode.ALL_TRACKS);
		base.setPlayOrder(PlayOrder.SHUFFLE);
		Audio155418_PlaylistManager.setCurrentPlaylist(base);
		// The same four arrays used to build the base are expanded again onto that playlist.
		app.startService(request("Audio155418", "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio155432_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio155432_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio155432_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio155432_track_types));
		Host.runServices();
		final Playlist expanded = Audio155418_PlaylistManager.getCurrentPlaylist();
		// The expanded playlist is expected to hold the base's tracks twice over.
		assertEquals(2 * base.size(), expanded.size());
		assertEquals(PlayOrder.SHUFFLE, expanded.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, expanded.getRepeatMode());
		// The current track is compared by title, not by index, since its position may differ
		// after expanding.
		assertEquals(base.getCurrentItem().getTitle(), expanded.getCurrentItem().getTitle());
	}

	@Test
	public void loadGivesTheSavedPlaylist() throws Exception
	{
		final Playlist saved = expandAndSave();
		saved.setCurrentIndex(2);
		saved.setRepeatMode(RepeatMode.ALL_TRACKS);
		saved.setPlayOrder(PlayOrder.SHUFFLE);
		// Shuffling after switching to SHUFFLE gives the saved list its own order, which
		// isIdentical takes into account.
		saved.shuffle();
		Audio155417_PlaylistManager.setCurrentPlaylist(saved);
		app.startService(request("Audio155417", "SAVE").putExtra(EXTRA + "FILENAME", FILE));
		Host.runServices();
		// This drains the SAVE broadcasts so that the next check sees only what LOAD sends.
		broadcasts();
		// The file was written moments ago, so a 60000 ms maximum age finds it FRESH.
		assertEquals(PlaylistStatus.FRESH, load(60000));
		assertEquals(List.of("PLAYLIST_LOADED null"), broadcasts());
		final Playlist loaded = Audio155417_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isIdentical(saved));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(PlayOrder.SHUFFLE, loaded.getPlayOrder());
		assertEquals(saved.getTracks().get(0).getDescription(), loaded.getTracks().get(0).getDescription());
	}

	@Test
	public void loadTellsAStaleAMissingAndAnUnreadableFileApart() throws Exception
	{
		expandAndSave();
		// Sleeping 20 ms and then loading with a 10 ms maximum age makes the saved file older than
		// allowed, giving STALE.
		Thread.sleep(20);
		broadcasts();
		assertEquals(PlaylistStatus.STALE, load(10));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
		assertNull(Audio155417_PlaylistManager.getCurrentPlaylist());
		assertTrue(app.deleteFile(FILE));
		assertEquals(PlaylistStatus.NOT_FOUND, load(60000));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
		// Writing a truncated JSON array gives a file that exists but cannot be parsed, so the
		// load reports ERROR_LOADING rather than NOT_FOUND.
		try (FileOutputStream out = app.openFileOutput(FILE, 0))
		{
			out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(PlaylistStatus.ERROR_LOADING, load(60000));
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
	}

	@Test
	public void expandAfterCancelIsReportedOnceAsCancelled() throws Exception
	{
		Audio155418_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setFolder(FOLDER).build());
		// CANCEL is queued ahead of EXPAND; the expand that follows is expected to be reported
		// once, as a single CANCELLED_EXPANDING error.
		app.startService(request("Audio155418", "CANCEL"));
		app.startService(request("Audio155418", "EXPAND"));
		Host.deliverService();
		Host.runServices();
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio155418_PlaylistManager.getStatus(app));
	}

	@Test
	public void expandReadsAListFromItsServerAndCancelStopsIt() throws Exception
	{
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is read back when the address is built.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path returns the same two-entry M3U body. A request for /held.m3u first signals
		// asked and then waits up to 10 s for release, which keeps the expand blocked in
		// mid-request.
		server.createContext("/", exchange -> {
			final byte[] body = "#EXTM3U\n#EXTINF:3,First song\nsongs/one.ogg\nhttp://127.0.0.1:1/two.ogg\n"
				.getBytes(StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().equals("/held.m3u"))
			{
				asked.countDown();
				try
				{
					release.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					// The interrupt flag is restored so that the server thread can still see it.
					Thread.currentThread().interrupt();
				}
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final String address = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			// list.m3u expands into its two entries ahead of track1.ogg, giving three items. The
			// relative songs/one.ogg is resolved against the server address and takes its title
			// from the EXTINF line.
			final Playlist expanded = new PlaylistExpander("folder", "owner").addTracks(
				new String[] { address + "/list.m3u", "track1.ogg" }, new String[] { "More", "Song" },
				new String[] { "From the server", "" }, new String[] { "PLAYLIST", "ASSET" }).build();
			assertEquals(3, expanded.size());
			assertEquals(address + "/songs/one.ogg", expanded.getUriAt(0));
			assertEquals("First song", expanded.getItem(0).getTitle());
			assertEquals(TrackType.REMOTE, expanded.getItem(1).getType());
			// The absolute URL becomes a REMOTE item that carries the description of the playlist
			// entry it came from.
			assertEquals("From the server", expanded.getItem(1).getDescription());
			assertEquals(TrackType.ASSET, expanded.getItem(2).getType());

			// The current playlist holds a single PLAYLIST item whose fetch the server will hold
			// open.
			Audio155418_PlaylistManager.setCurrentPlaylist(new Playlist("folder", "owner", "owner", Collections.singletonList(
				new AudioItem(address + "/held.m3u", "Held", "", TrackType.PLAYLIST, "", "", "")), null));
			app.startService(request("Audio155418", "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio155417_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio155417_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio155417_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio155417_track_types));
			Host.deliverService();
			// Waiting for the server to receive the request ensures the cancel below lands while
			// expansion is in progress.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			app.startService(request("Audio155418", "CANCEL"));
			Host.runServices();
			assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
			// A size of 1 shows the cancelled expand left the held playlist item unexpanded.
			assertEquals(1, Audio155418_PlaylistManager.getCurrentPlaylist().size());
		}
		finally
		{
			// Releasing the latch in finally frees a handler still waiting, even when an assertion
			// has failed.
			release.countDown();
			server.stop(0);
		}
	}
}
