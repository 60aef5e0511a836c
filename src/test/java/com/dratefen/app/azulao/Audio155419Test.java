/*
 * Robolectric tests for the Audio155419 screen, opened from the launcher through Host and driven
 * with ScreenDriver. They check the AudioService and the views together: the list and the player
 * controls, seeking, shuffle and repeat, the options and context menus and their toasts, and the
 * track info dialog, including a rotation while the tags are still being read. They also check the
 * cache marks after a restart, and the shared media-server checks. Each test starts from a fresh
 * controller, screen and service taken in the @Before method.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio155419Test {
	private ActivityController<Audio155419> controller;
	private Audio155419 screen;
	private AudioService service;

	@Before
	public void openFromTheLauncher() throws Exception
	{
		// The launcher entry for this screen; openScreen returns the controller after the screen
		// has started.
		controller = Host.openScreen(13);
		screen = controller.get();
		service = screen.audioService;
	}

	@Test
	public void listsItsTracksAndATapPlaysOneWithTheControlsFollowing()
	{
		assertEquals("Audio 155419", screen.getTitle().toString());
		// Both the player service and the cache service are bound once the screen has opened.
		assertTrue(screen.bound && screen.cacheBound);
		assertEquals(7, screen.getListAdapter().getCount());
		// The adapter's items are AudioItem objects, and row 0's title comes from the track's
		// tags.
		assertEquals("Morning song 19", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());

		ScreenDriver.play(screen, 1);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("Evening call 19", service.getCurrentItem().getTitle());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.pause));
		assertEquals(View.GONE, ScreenDriver.visibility(screen, R.id.play));
		assertEquals(service.getNowPlayingText(), ScreenDriver.text(screen, R.id.track_title));
		assertEquals(TimeFormatter.format(Host.TRACK_MS), ScreenDriver.text(screen, R.id.time_total));
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(Host.TRACK_MS, seekBar.getMax());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		ScreenDriver.play(screen, 0);
		ScreenDriver.click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.play));
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.INVISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
		// One more period passes while paused, so the time has blinked again before play is
		// pressed; after play it must be visible whatever phase it was in.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);

		ScreenDriver.click(screen, R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.pause));
	}

	@Test
	public void nextAndPreviousMoveThePlayerAndStopEndsIt()
	{
		ScreenDriver.play(screen, 0);
		ScreenDriver.click(screen, R.id.next);
		ScreenDriver.idleFor(Host.PREPARE_MS);
		assertEquals("Evening call 19", service.getCurrentItem().getTitle());
		ScreenDriver.click(screen, R.id.prev);
		ScreenDriver.idleFor(Host.PREPARE_MS);
		assertEquals("Morning song 19", service.getCurrentItem().getTitle());

		ScreenDriver.menu(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.play));
		assertEquals("0:00", ScreenDriver.text(screen, R.id.time_current));
		// The stop button ends playback too, not only the stop item in the menu.
		ScreenDriver.play(screen, 2);
		ScreenDriver.click(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		ScreenDriver.play(screen, 0);
		ScreenDriver.click(screen, R.id.pause);
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek is made while paused, and the current time view is updated at once anyway.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		Host.idle();
		assertEquals(300, service.getPosition());
		assertEquals(TimeFormatter.format(300), ScreenDriver.text(screen, R.id.time_current));
	}

	@Test
	public void aRestartBringsTheCacheEntriesInLineWithThePlayer() throws Exception
	{
		ScreenDriver.play(screen, 0);
		final AudioCacheService cache = screen.audioCacheService;
		// track3.ogg is marked PLAYING by hand while track1.ogg is the one playing, so the cache
		// disagrees with the player.
		cache.setState("track3.ogg", CacheState.PLAYING);
		// A full pause, stop, restart, start and resume makes the screen connect to the cache
		// again.
		controller.pause().stop().restart().start().resume();
		Host.idle();
		// The wrong mark is cleared back to STOPPED once the new connection has caught up.
		Host.waitFor(() -> cache.getItem("track3.ogg").getState() == CacheState.STOPPED);
		// The track that is really playing keeps its PLAYING mark.
		assertEquals(CacheState.PLAYING, cache.getItem("track1.ogg").getState());
	}

	@Test
	public void shuffleAndRepeatControlsAndSubmenusAreKeptAndApplied()
	{
		ScreenDriver.play(screen, 0);
		ScreenDriver.click(screen, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on,
			shadowOf(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
		ScreenDriver.click(screen, R.id.indicator_repeat_box);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_one,
			shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		ScreenDriver.menu(screen, R.id.shuffle_mode_off);
		ScreenDriver.menu(screen, R.id.repeat_mode_all);
		assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", null));
		// A freshly built options menu shows the current modes as checked items.
		final MenuBuilder options = ScreenDriver.optionsMenu(screen);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackSharesShowsAboutAndGoesUp()
	{
		ScreenDriver.menu(screen, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		ScreenDriver.play(screen, 2);
		// The list is moved away from row 2, so the jump back to it can be seen; the toast is
		// reset so any toast from the jump would show up.
		screen.getListView().setSelection(0);
		ShadowToast.reset();
		ScreenDriver.menu(screen, R.id.goto_current_track);
		assertEquals(2, screen.getListView().getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());

		// The share submenu that ScreenDriver prepares; its first target is titled Mail and
		// belongs to org.example.mail.
		final SubMenu targets = ScreenDriver.shareMenu(screen);
		assertEquals("Mail", targets.getItem(0).getTitle().toString());
		targets.performIdentifierAction(0, 0);
		final Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals("org.example.mail", shared.getComponent().getPackageName());
		// Only the start of the shared text is checked here.
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

		ScreenDriver.menu(screen, R.id.about);
		final Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.6.2", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

		ScreenDriver.menu(screen, android.R.id.home);
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarmAndSharesATrack()
	{
		final Host.MediaStoreProvider mediaStore = ScreenDriver.mountMediaStore();
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++)
		{
			ScreenDriver.contextMenu(screen, i + 1, i);
			// The media store row behind each default sound URI has the title of the row that was
			// used.
			assertEquals(((AudioItem) screen.getListAdapter().getItem(i)).getTitle(), mediaStore.rows.get(
				RingtoneManager.getActualDefaultRingtoneUri(screen, types[i])).getAsString(MediaStore.MediaColumns.TITLE));
		}

		// Action 4 shares row 1, an asset track, so the text is only the title with no address
		// after it.
		ScreenDriver.contextMenu(screen, 4, 1);
		final Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Evening call 19", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aRingtoneNeedsAPhoneAndEverySoundNeedsExternalStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted first, so the ringtone toast comes from the missing phone and not
		// from missing storage.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ScreenDriver.contextMenu(screen, 1, 0);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, action 3, the alarm, fails with its storage message.
		ScreenDriver.contextMenu(screen, 3, 0);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndSurvivesARotationWithTheListPosition() throws Exception
	{
		ScreenDriver.contextMenu(screen, 6, 0);
		Host.waitFor(() -> screen.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrackInfo(ShadowDialog.getLatestDialog());

		// a short screen, so that the list scrolls
		RuntimeEnvironment.setQualifiers("h240dp");
		rotate();
		// The list is scrolled between the two rotations, so the second rotation has a position to
		// restore.
		screen.getListView().setSelection(2);
		Host.idle();
		rotate();
		assertEquals(2, screen.getListView().getFirstVisiblePosition());
		assertTrue(screen.showingTrackInfo);
		// Android shows the open dialog again; Robolectric's showDialog keeps it apart from that restore
		screen.showDialog(2);
		assertTrackInfo(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aRotationWhileTrackInfoIsLookedUpStillShowsTheAssetsTags() throws Exception
	{
		// Group 6 with item 0 is the same track-info action on row 0 that contextMenu(screen, 6,
		// 0) chooses in the test above.
		final RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		// Starts the tag lookup without waiting for it, so the rotation below comes while it is
		// still running.
		screen.onContextItemSelected(trackInfo);
		controller.recreate();
		screen = controller.get();
		// Android shows the open progress dialog again before the playlist is loaded
		screen.showDialog(3);
		// Lets the recreated screen connect and load its playlist, so the lookup can complete and
		// show its result.
		Host.runServices();
		Host.waitFor(() -> screen.showingTrackInfo);
		// Once showingTrackInfo is set, asking for dialog 2 shows the tags that the lookup read.
		screen.showDialog(2);
		assertTrackInfo(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theMediaServersTrackStreamAndListAreDownloadedShownAndRefreshed() throws Exception
	{
		// The same shared ScreenDriver checks as in the other screens' tests, with the same row
		// and action numbers.
		ScreenDriver.showsTheStreamStatus(screen, 4, 6);
		ScreenDriver.downloadAndDelete(screen, 3, 12, 19);
		ScreenDriver.refreshShowsANewM3uLine(screen);
	}

	@Test
	public void aDownloadWhoseFileIsGoneLosesItsMarkWhenTheScreenStartsAgain() throws Exception
	{
		// The lambda restarts the screen at the point where ScreenDriver needs it, before it
		// checks the cache's mark.
		ScreenDriver.aDownloadWhoseFileIsGoneIsUnmarked(controller, 3, 12, () -> controller.stop().restart().start());
	}

	/**
	 * Recreates the activity, takes the new instance from the controller and runs the services so
	 * that it is connected and loaded again.
	 */
	private void rotate()
	{
		controller.recreate();
		screen = controller.get();
		Host.runServices();
	}

	/**
	 * Checks the title, artist, album and description that the dialog shows for the first asset
	 * track.
	 */
	private static void assertTrackInfo(final Dialog dialog)
	{
		assertEquals("Morning song 19", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Azulão", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Songs 155419", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("A 1080 Hz tone, half a second long.",
			((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}
}
