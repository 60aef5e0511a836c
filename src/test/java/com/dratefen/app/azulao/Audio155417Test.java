/*
 * Robolectric tests that open the Audio155417 screen through Host and drive it through
 * ScreenDriver as a user would. They cover the track list, the play, pause, seek, previous, next
 * and stop controls, the shuffle and repeat modes with their stored preferences, the options and
 * context menus, the track info dialog across rotations, and the cache marks after a restart. Each
 * test gets a fresh controller, screen and AudioService from the @Before method. Each test checks
 * the service's state and also the views that should follow it.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio155417Test {
	/**
	 * The media store that the context menu's sound actions write into; tests count its rows to
	 * see how many sounds were set.
	 */
	private Host.MediaStoreProvider mediaStore;
	private ActivityController<Audio155417> controller;
	private Audio155417 screen;
	private AudioService service;

	@Before
	public void openFromLauncherRow0() throws Exception
	{
		// The media store is mounted before the screen opens, so the ringtone, notification and
		// alarm actions have somewhere to write.
		mediaStore = ScreenDriver.mountMediaStore();
		controller = Host.openScreen(0);
		screen = controller.get();
		// The service is read once here; rotate() replaces the screen but leaves this field
		// pointing at the same service.
		service = screen.audioService;
	}

	/** Clicks the view and lets the player prepare the track that the click starts. */
	private void click(final int id)
	{
		// After a click the test idles for Host.PREPARE_MS, so a track that the click started has
		// finished preparing before anything is asserted.
		ScreenDriver.click(screen, id);
		ScreenDriver.idleFor(Host.PREPARE_MS);
	}

	private void rotate()
	{
		// recreate builds a new activity instance, so screen must be read again from the
		// controller; a stale reference would point at the destroyed one.
		controller.recreate();
		screen = controller.get();
		// Runs the pending service work, so the recreated screen is connected and loaded before
		// the test uses it.
		Host.runServices();
	}

	@Test
	public void listShowsTheTracksAndATapPlaysOneWithTheControlsFollowing()
	{
		final ListView list = screen.getListView();
		// Seven rows, and row 1 shows its tag title rather than its file name.
		assertEquals(7, list.getCount());
		assertEquals("Evening call 17", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

		// Starting row 1 should play track2.ogg and move the title, the pause and play buttons,
		// the seek bar's range and the total time along with it.
		ScreenDriver.play(screen, 1);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("track2.ogg", service.getCurrentItem().getUri());
		assertEquals("Evening call 17", ScreenDriver.text(screen, R.id.track_title));
		assertTrue(ScreenDriver.shown(screen, R.id.pause));
		assertFalse(ScreenDriver.shown(screen, R.id.play));
		assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(TimeFormatter.format(Host.TRACK_MS), ScreenDriver.text(screen, R.id.time_total));
		// The state mark on the playing row is visible.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.state).getVisibility());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		ScreenDriver.play(screen, 0);
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertTrue(ScreenDriver.shown(screen, R.id.play));
		// While the track is paused, the current time is hidden after one ticker period and shown
		// again after the next, so it blinks at the ticker's rate.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertFalse(ScreenDriver.shown(screen, R.id.time_current));
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertTrue(ScreenDriver.shown(screen, R.id.time_current));

		click(R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertTrue(ScreenDriver.shown(screen, R.id.pause));
		// Once the track is playing again, the time stays visible after a full period.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertTrue(ScreenDriver.shown(screen, R.id.time_current));
	}

	@Test
	public void previousNextAndStop()
	{
		ScreenDriver.play(screen, 1);
		click(R.id.next);
		assertEquals("track3.ogg", service.getCurrentItem().getUri());
		click(R.id.prev);
		assertEquals("track2.ogg", service.getCurrentItem().getUri());
		assertEquals("Evening call 17", ScreenDriver.text(screen, R.id.track_title));

		click(R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertTrue(ScreenDriver.shown(screen, R.id.play));
		assertEquals("0:00", ScreenDriver.text(screen, R.id.time_current));
		// Stopping through the options menu works like the stop button; menu returns true when the
		// screen handled the item.
		ScreenDriver.play(screen, 0);
		assertTrue(ScreenDriver.menu(screen, R.id.stop));
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void draggingTheSeekBarSeeksTheService()
	{
		ScreenDriver.play(screen, 0);
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the seek bar's listener directly with fromUser set to true, as a drag would, then
		// idles so the posted seek reaches the service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		Host.idle();
		assertEquals(300, service.getPosition());
		assertEquals(300, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatControlsAndSubmenus()
	{
		ScreenDriver.play(screen, 0);
		final ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle_box);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		// Turning shuffle off through the submenu sets SEQUENTIAL and stores its name under
		// PLAYLIST_MODE in the AudioActivity preferences.
		ScreenDriver.menu(screen, R.id.shuffle_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
		assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE)
			.getString("PLAYLIST_MODE", null));

		final ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// One tap on the repeat box selects ONE_TRACK, and the submenu then moves it to
		// ALL_TRACKS, with the icon and the REPEAT_MODE preference following.
		click(R.id.indicator_repeat_box);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertTrue(ScreenDriver.menu(screen, R.id.repeat_mode_all));
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", null));
	}

	@Test
	public void optionsMenuGoToCurrentTrackShareAndAbout()
	{
		// With nothing played yet, going to the current track only shows the no_current_track
		// toast.
		assertTrue(ScreenDriver.menu(screen, R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Row 2 is played and the list moved to row 0, so the jump back to row 2 can be seen; the
		// toast is reset so that a toast from this jump would show up.
		ScreenDriver.play(screen, 2);
		screen.getListView().setSelection(0);
		ShadowToast.reset();
		assertTrue(ScreenDriver.menu(screen, R.id.goto_current_track));
		assertEquals(2, screen.getListView().getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Registers one activity for plain-text ACTION_SEND, so the share submenu has exactly one
		// target at index 0.
		final ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "org.example.notes";
		target.activityInfo.name = "org.example.notes.Share";
		target.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
		final MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		final SubMenu shareMenu = menu.addSubMenu("Share");
		menu.findItem(R.id.share).getActionProvider().onPrepareSubMenu(shareMenu);
		// Choosing that target starts it with a text built from the listening_to string and the
		// title of the playing row 2.
		shareMenu.performIdentifierAction(0, 0);
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("org.example.notes", share.getComponent().getPackageName());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Alarm call 17"), share.getStringExtra(Intent.EXTRA_TEXT));

		// About opens a dialog that is showing.
		assertTrue(ScreenDriver.menu(screen, R.id.about));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void contextMenuSetsSoundsAndSharesATrack()
	{
		// The first number picks the action and the second the row: 2 sets row 0 as the
		// notification sound and 3 sets row 1 as the alarm, each writing one media store row.
		assertTrue(ScreenDriver.contextMenu(screen, 2, 0));
		assertTrue(ScreenDriver.contextMenu(screen, 3, 1));
		assertEquals(2, mediaStore.rows.size());

		// Action 4 shares row 1, and the shared text names its title.
		assertTrue(ScreenDriver.contextMenu(screen, 4, 1));
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Evening call 17"));
	}

	@Test
	public void ringtoneNeedsTelephonyAndEveryMenuSoundNeedsStorage()
	{
		// With no phone type, the ringtone action only shows a toast and writes nothing.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
			.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertTrue(ScreenDriver.contextMenu(screen, 1, 0));
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// Without external storage, even the alarm action shows its toast, and no media store row
		// is written by either attempt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(ScreenDriver.contextMenu(screen, 3, 0));
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
			ShadowToast.getTextOfLatestToast());
		assertEquals(0, mediaStore.rows.size());
	}

	@Test
	public void trackInfoShowsTheTagsAndSurvivesARotationWithTheListPosition() throws Exception
	{
		// Action 6 on row 0 opens track info; the tags are read in the background, so the test
		// waits for showingTrackInfo.
		assertTrue(ScreenDriver.contextMenu(screen, 6, 0));
		Host.waitFor(() -> screen.showingTrackInfo);
		final Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Morning song 17", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Azulão", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

		// A short screen, so the list can scroll and its first visible position means something.
		RuntimeEnvironment.setQualifiers("h160dp");
		rotate();
		// The list is scrolled after the first rotation, so the second rotation has a position to
		// restore.
		screen.getListView().setSelectionFromTop(2, 0);
		Host.idle();
		assertEquals(2, screen.getListView().getFirstVisiblePosition());
		rotate();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Morning song 17", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		// After both rotations the dialog is still open with the same title, and the list still
		// starts at row 2.
		assertEquals(2, screen.getListView().getFirstVisiblePosition());
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		// The home item of the action bar starts Activity000.
		assertTrue(ScreenDriver.menu(screen, android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMediaServersTrackStreamAndListAreDownloadedShownAndRefreshed() throws Exception
	{
		// These shared ScreenDriver checks are also run by the other screens' tests, with the same
		// row and action numbers.
		ScreenDriver.showsTheStreamStatus(screen, 4, 6);
		ScreenDriver.downloadAndDelete(screen, 3, 12, 19);
		ScreenDriver.refreshShowsANewM3uLine(screen);
	}

	@Test
	public void theCacheConnectionMarksThePlayingTrackAndClearsAStaleMark() throws Exception
	{
		// Row 1 plays, and row 0 is then marked PLAYING in the cache by hand, so that two entries
		// claim to be playing.
		ScreenDriver.play(screen, 1);
		final AudioCacheService cache = screen.cacheService;
		final String stale = screen.playlist.getUriAt(0);
		final String playing = screen.playlist.getUriAt(1);
		cache.setState(stale, CacheState.PLAYING);
		// Stopping and starting the activity reconnects to the cache service, which should bring
		// its entries back in line with the player.
		controller.stop().restart().start();
		// The playing track's entry is PLAYING again, and the stale mark has been set back to
		// STOPPED.
		Host.waitFor(() -> cache.getItem(playing).getState() == CacheState.PLAYING);
		assertEquals(CacheState.STOPPED, cache.getItem(stale).getState());
	}
}
