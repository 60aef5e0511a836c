/*
 * Drives the playback service the way a screen does. Setup creates and binds it, registers a
 * receiver for its five broadcasts, and hands it a playlist of the asset tracks in the Audio155417
 * resource arrays. Tests send actions through startService, then advance the main looper's clock
 * by Host.PREPARE_MS and Host.TRACK_MS so the shadow MediaPlayer can prepare and finish tracks.
 * Afterwards they compare the service state, the playlist's current index and the broadcasts. The
 * received list is filled by the receiver and cleared by assertPlayer, so each check covers only
 * what arrived since the previous one.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** What a screen's receiver gets: each action, with the STATE of a STATE_CHANGED. */
	private final List<String> received = new ArrayList<>();
	/**
	 * Never cleared, so tests read extras by a broadcast's position since setup.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAndHandItThePlaylistOfAudio155417()
	{
		// Created before bindService, so the bind connects to this instance once Host.idle runs.
		Host.createAudioService();
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction("com.dratefen.app.azulao.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				broadcasts.add(intent);
				// substring(34) strips the 34-character prefix com.dratefen.app.azulao.broadcast.,
				// giving entries such as "STATE_CHANGED Playing", or "TRACK_CHANGED null" where
				// the intent has no STATE extra.
				received.add(intent.getAction().substring(34) + " " + intent.getStringExtra("com.dratefen.app.azulao.extra.STATE"));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		app.bindService(new Intent("com.dratefen.app.azulao.audio.action.START", null, app, AudioService.class)
			.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0), new ServiceConnection() {
				@Override
				public void onServiceConnected(final ComponentName name, final IBinder binder)
				{
					service = (AudioService) ((ServiceBinder) binder).getService();
				}

				@Override
				public void onServiceDisconnected(final ComponentName name)
				{
				}
			}, Context.BIND_AUTO_CREATE);
		// Runs onServiceConnected; service stays null until this idle.
		Host.idle();

		final Resources resources = app.getResources();
		final String[] files = resources.getStringArray(R.array.Audio155417_track_files);
		final String[] titles = resources.getStringArray(R.array.Audio155417_track_titles);
		final String[] types = resources.getStringArray(R.array.Audio155417_track_types);
		final List<AudioItem> items = new ArrayList<>();
		// Only ASSET rows are kept, so track indices count asset tracks alone; the tests treat
		// index 2 as the last of them.
		for (int i = 0; i < files.length; i++)
		{
			if (types[i].equals("ASSET"))
			{
				items.add(new AudioItem(files[i], titles[i], "", TrackType.ASSET, "", "", ""));
			}
		}
		playlist = new Playlist("Audio155417/playlist_624629_495624_155417", "Audio155417", "Audio155417", items, null);
		service.setPlaylist(playlist);
		service.syncPlaylist();
	}

	private void send(final String action, final int trackIndex)
	{
		// Aimed at service.getClass(), so Host routes it to the bound instance; -1 is passed where
		// the action names no track.
		app.startService(new Intent(action, null, app, service.getClass())
			.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", trackIndex));
		Host.runServices();
	}

	private void idleFor(final int milliseconds)
	{
		// Advancing the main looper's clock is what fires the shadow player's prepare and
		// completion callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	/** The service is in the state on the track, and the receiver got just these broadcasts since the last check. */
	private void assertPlayer(final PlayerState state, final int trackIndex, final String... broadcast)
	{
		assertEquals(state, service.getState());
		assertEquals(trackIndex, playlist.getCurrentIndex());
		assertEquals(List.of(broadcast), received);
		received.clear();
	}

	/** Plays the track from the start and lets it prepare. */
	private void play(final int trackIndex)
	{
		// Stopping first makes every play begin at the start of the track from a known state; the
		// stop's own broadcasts are dropped.
		send(service.getStopAction(), -1);
		received.clear();
		send(service.getPlayAction(), trackIndex);
		idleFor(Host.PREPARE_MS);
		assertPlayer(PlayerState.Playing, trackIndex, "TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null",
			"STATE_CHANGED Preparing", "STATE_CHANGED Playing");
	}

	/** Sends next or previous and checks the track it moves to, or that it stays where it is (-1). */
	private void move(final String action, final int from, final int to)
	{
		play(from);
		send(action, -1);
		// A move that cannot happen must leave the track playing and send no broadcast at all.
		if (to == -1)
		{
			assertPlayer(PlayerState.Playing, from);
		}
		else
		{
			idleFor(Host.PREPARE_MS);
			assertPlayer(PlayerState.Playing, to, "TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null",
				"STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		}
	}

	@Test
	public void playsPausesResumesSeeksAndStopsATrack()
	{
		// Until PREPARE_MS passes, the first play is only Preparing and hasTrack is false.
		send(service.getPlayAction(), 0);
		assertPlayer(PlayerState.Preparing, 0, "TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null", "STATE_CHANGED Preparing");
		// The second broadcast since setup is the NOW_PLAYING_TEXT_CHANGED, whose text is the
		// track's title.
		assertEquals("Morning song 17", broadcasts.get(1).getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT"));
		assertFalse(service.hasTrack());
		idleFor(Host.PREPARE_MS);
		assertPlayer(PlayerState.Playing, 0, "STATE_CHANGED Playing");
		assertTrue(service.isPlaying());
		assertEquals(Host.TRACK_MS, service.getDuration());
		assertEquals("Morning song 17", service.getNowPlayingText());

		send(service.getPauseAction(), -1);
		assertPlayer(PlayerState.Paused, 0, "STATE_CHANGED Paused");
		// Play on the paused track resumes it, with only STATE_CHANGED Playing and no track change
		// or prepare.
		send(service.getPlayAction(), 0);
		assertPlayer(PlayerState.Playing, 0, "STATE_CHANGED Playing");

		service.seekTo(200);
		// The POSITION_CHANGED broadcast reaches the receiver only after the main looper runs.
		Host.idle();
		assertPlayer(PlayerState.Playing, 0, "POSITION_CHANGED null");
		assertEquals(200, broadcasts.get(broadcasts.size() - 1).getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", -1));
		assertEquals(200, service.getPosition());

		send(service.getStopAction(), -1);
		assertPlayer(PlayerState.Stopped, 0, "STATE_CHANGED Stopped");
		// After stop the position reads -1, and the playlist records the Stopped state as well.
		assertEquals(-1, service.getPosition());
		assertEquals(PlayerState.Stopped, playlist.getPlayerState());
	}

	@Test
	public void nextAndPreviousFollowThePlayOrderAndRepeatMode()
	{
		// With no repeat mode set, next from 0 goes to 1, while next from 2 and previous from 0
		// stay put. ONE_TRACK leaves next and previous as plain moves. ALL_TRACKS wraps 2 to 0 and
		// 0 to 2.
		move(service.getNextAction(), 0, 1);
		move(service.getNextAction(), 2, -1);
		move(service.getPreviousAction(), 0, -1);
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		move(service.getNextAction(), 0, 1);
		move(service.getPreviousAction(), 1, 0);
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		move(service.getNextAction(), 2, 0);
		move(service.getPreviousAction(), 0, 2);

		play(1);
		playlist.setPlayOrder(PlayOrder.SHUFFLE);
		// After shuffling, the current track 1 comes first in the order, so next goes to order[1]
		// rather than to index 2.
		playlist.shuffle();
		final int[] order = playlist.getOrder();
		assertEquals(1, order[0]);
		send(service.getNextAction(), -1);
		assertEquals(order[1], playlist.getCurrentIndex());
	}

	@Test
	public void aCompletedTrackGoesOnByTheRepeatModeAndTheLastOneStops()
	{
		play(1);
		// When track 1 completes, the service moves to 2 and prepares it; when 2 completes with no
		// repeat mode, it stops there.
		idleFor(Host.TRACK_MS);
		assertPlayer(PlayerState.Preparing, 2, "TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null", "STATE_CHANGED Preparing");
		idleFor(Host.PREPARE_MS + Host.TRACK_MS);
		assertPlayer(PlayerState.Stopped, 2, "STATE_CHANGED Playing", "STATE_CHANGED Stopped");

		// Under ONE_TRACK a completion restarts track 2 with the broadcasts of a track change.
		// Switching to ALL_TRACKS before the next completion makes it wrap to track 0.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		play(2);
		idleFor(Host.TRACK_MS);
		assertPlayer(PlayerState.Preparing, 2, "TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null", "STATE_CHANGED Preparing");
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		idleFor(Host.PREPARE_MS + Host.TRACK_MS);
		assertPlayer(PlayerState.Preparing, 0, "STATE_CHANGED Playing", "TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null",
			"STATE_CHANGED Preparing");
	}

	@Test
	public void aRemoteTrackStreamsUntilItIsDownloadedThenPlaysFromItsCacheFile() throws Exception
	{
		final List<DataSource> sources = new ArrayList<>();
		// Replaces Host's provider to record each data source the player is given, keeping the
		// same durations.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, Host.PREPARE_MS);
		});
		final String uri = "http://127.0.0.1:8765/remote1.ogg";
		final List<AudioItem> items = new ArrayList<>(playlist.getTracks());
		items.add(new AudioItem(uri, "Remote", "", TrackType.REMOTE, "", "", ""));
		playlist = new Playlist(playlist.getFolder(), "Audio155417", "Audio155417", items, null);
		service.setPlaylist(playlist);
		service.syncPlaylist();
		play(3);
		// With no cache file present, the remote track is played from its URI, which is the first
		// source recorded.
		assertTrue(service.isStreaming());
		assertEquals(DataSource.toDataSource(uri), sources.get(0));

		// A file placed where AudioCacheMap puts this URI's cache makes the next play use the file
		// path instead of the URI.
		final File cached = new File(new AudioCacheMap().createFilePath(uri));
		cached.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/remote1.ogg"), cached.toPath());
		play(3);
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource(cached.getPath()), sources.get(1));
	}

	@Test
	public void aTrackWhoseFileIsMissingEndsInStoppedWithItsBroadcast()
	{
		final List<AudioItem> items = new ArrayList<>(playlist.getTracks());
		// A file name with no asset behind it makes the play fail.
		items.add(new AudioItem("missing.ogg", "Missing", "", TrackType.ASSET, "", "", ""));
		playlist = new Playlist(playlist.getFolder(), "Audio155417", "Audio155417", items, null);
		service.setPlaylist(playlist);
		service.syncPlaylist();
		send(service.getPlayAction(), 3);
		// The error comes between Preparing and Stopped; broadcasts.get(3) is that ERROR, and its
		// message names the track's title.
		assertPlayer(PlayerState.Stopped, 3, "TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null", "STATE_CHANGED Preparing",
			"ERROR null", "STATE_CHANGED Stopped");
		assertEquals("Unable to play Missing", broadcasts.get(3).getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE"));
	}
}
