/*
 * Robolectric tests for the Audio155425 screen, which is opened through Host with the media store
 * mounted. They check the track list, the player controls, the shuffle and repeat modes, the
 * options menu, the context menu entries, the track info dialog across recreations, the media
 * server checks, unbinding and the cache marks. contextItem picks context entries by group id,
 * building the menu itself and calling the activity's callbacks rather than using a shown dialog.
 * Here the field screen is the controller, and activity is the created activity, replaced after
 * each recreation.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;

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
public class Audio155425Test {
	/**
	 * Titles of the seven rows in list order; tests index this array by row.
	 */
	private static final String[] TITLES = { "Morning song 25", "Evening call 25", "Alarm call 25", "Remote song 25",
		"Live radio 25", "More song 2", "More song 3" };

	/**
	 * Controller used to recreate, pause, stop and restart the screen.
	 */
	private ActivityController<Audio155425> screen;
	private Audio155425 activity;
	private AudioService service;

	/** Opens the screen from its launcher row (4) with its services bound. */
	@Before
	public void open() throws Exception
	{
		// Mounted before opening, so the sound-setting tests need not mount the store themselves.
		ScreenDriver.mountMediaStore();
		screen = Host.openScreen(4);
		activity = screen.get();
		service = activity.audioService;
	}

	/** Long-presses a row and picks the context menu entry of the given group, as a user would. */
	private boolean contextItem(final int row, final int group)
	{
		// Builds the context menu straight from onCreateContextMenu, with a null target view and
		// the row as both position and id, instead of long-pressing.
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		// The first item with the group id is chosen; false means the menu left that group out, as
		// it does for the ringtone group without a phone.
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				activity.onContextItemSelected(menu.getItem(i));
				// Runs the work the choice hands on before returning.
				Host.runServices();
				return true;
			}
		}
		return false;
	}

	private String sharedText()
	{
		// Takes the next started activity, so each call consumes one intent; the action check
		// makes sure it is the send.
		final Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theListShowsTheTracksOfTheScreen()
	{
		assertEquals("Audio 155425", activity.getTitle().toString());
		final ListView list = activity.getListView();
		// getCount reads the adapter while getChildAt needs each row laid out, so both must agree
		// on seven.
		assertEquals(TITLES.length, list.getCount());
		for (int i = 0; i < TITLES.length; i++)
		{
			assertEquals(TITLES[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		// cacheBound and the service holding the screen's playlist show that both services are
		// connected.
		assertTrue(activity.cacheBound);
		assertTrue(activity.playlist.isSamePlaylist(service.getPlaylist()));
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsFollow()
	{
		ScreenDriver.play(activity, 1);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(TITLES[1], service.getCurrentItem().getTitle());
		// The title view shows the service's now playing text.
		assertEquals(service.getNowPlayingText(), ScreenDriver.text(activity, R.id.track_title));
		assertTrue(ScreenDriver.shown(activity, R.id.pause));
		assertFalse(ScreenDriver.shown(activity, R.id.play));
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(Host.TRACK_MS, bar.getMax());
		// The total time is Host.TRACK_MS formatted by TimeFormatter.
		assertEquals(TimeFormatter.format(Host.TRACK_MS), ScreenDriver.text(activity, R.id.time_total));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		ScreenDriver.play(activity, 0);
		ScreenDriver.click(activity, R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertTrue(ScreenDriver.shown(activity, R.id.play));
		assertFalse(ScreenDriver.shown(activity, R.id.pause));
		// While paused, each ticker period toggles the time: hidden, then shown.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertTrue(ScreenDriver.shown(activity, R.id.time_current));

		ScreenDriver.click(activity, R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertTrue(ScreenDriver.shown(activity, R.id.pause));
		// Half a period after resuming, the time is still shown.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS / 2);
		assertTrue(ScreenDriver.shown(activity, R.id.time_current));
		assertEquals(TITLES[0], service.getCurrentItem().getTitle());
	}

	@Test
	public void nextAndPreviousChangeTheTrackAndStopStops()
	{
		ScreenDriver.play(activity, 0);
		ScreenDriver.click(activity, R.id.next);
		// Idling for Host.PREPARE_MS lets the change of track finish before its title is read.
		ScreenDriver.idleFor(Host.PREPARE_MS);
		assertEquals(TITLES[1], service.getCurrentItem().getTitle());
		ScreenDriver.click(activity, R.id.prev);
		ScreenDriver.idleFor(Host.PREPARE_MS);
		assertEquals(TITLES[0], service.getCurrentItem().getTitle());
		assertEquals(PlayerState.Playing, service.getState());

		ScreenDriver.click(activity, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertTrue(ScreenDriver.shown(activity, R.id.play));
		assertEquals("0:00", ScreenDriver.text(activity, R.id.time_current));
		ScreenDriver.play(activity, 2);
		// ScreenDriver.menu returns a boolean, which must be true for the stop item.
		assertTrue(ScreenDriver.menu(activity, R.id.stop));
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		ScreenDriver.play(activity, 0);
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser true stands for a user drag to 300.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300, true);
		Host.idle();
		assertEquals(300, service.getPosition());
		assertEquals(300, bar.getProgress());
	}

	@Test
	public void shuffleAndRepeatControlsShowTellKeepAndApplyTheMode()
	{
		ScreenDriver.click(activity, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on,
			shadowOf(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertTrue(ScreenDriver.optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());

		ScreenDriver.click(activity, R.id.indicator_repeat_box);
		// One click from off gives repeat one track.
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_one,
			shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());

		// The menu items set the modes too; only the repeat mode's stored value is checked.
		ScreenDriver.menu(activity, R.id.shuffle_mode_off);
		ScreenDriver.menu(activity, R.id.repeat_mode_all);
		assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.dratefen.app.azulao.AudioActivity",
			Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		// A new options menu shows the checks for the modes now set.
		final MenuBuilder menu = ScreenDriver.optionsMenu(activity);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackSharesAndShowsAbout()
	{
		assertTrue(ScreenDriver.menu(activity, R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		ScreenDriver.play(activity, 2);
		ShadowToast.reset();
		assertTrue(ScreenDriver.menu(activity, R.id.goto_current_track));
		// With a current track, the item shows no toast and moves the list selection to that
		// track's row.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(2, activity.getListView().getSelectedItemPosition());

		final MenuBuilder menu = ScreenDriver.optionsMenu(activity);
		// Share is an action provider with a submenu, yet picking the item itself still starts a
		// send.
		assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
		assertTrue(menu.findItem(R.id.share).hasSubMenu());
		assertTrue(ScreenDriver.menu(activity, R.id.share));
		assertEquals("Listening to " + service.getNowPlayingText(), sharedText());

		assertTrue(ScreenDriver.menu(activity, R.id.about));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarmAndSharesTheTrack()
	{
		// The tests pair group ids 1, 2 and 3 with ringtone, notification and alarm.
		final int[] groups = { 1, 2, 3 };
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < groups.length; i++)
		{
			assertTrue(contextItem(1, groups[i]));
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
		}
		// Group 4 shares row 1's track.
		assertTrue(contextItem(1, 4));
		assertEquals("Listening to " + TITLES[1], sharedText());
	}

	@Test
	public void ringtonesNeedExternalStorageAndAPhone()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Group 3 with storage unmounted ends in a toast.
		contextItem(0, 3);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone the ringtone group is absent from the menu, while the notification group
		// still sets a sound.
		assertFalse(contextItem(0, 1));
		assertTrue(contextItem(0, 2));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
	}

	private Dialog openTrackInfo(final int row) throws InterruptedException
	{
		// Group 6 opens the track info.
		assertTrue(contextItem(row, 6));
		Host.waitFor(() -> activity.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsTheTagsAndSurvivesARotationWithTheListPosition() throws Exception
	{
		final Dialog dialog = openTrackInfo(2);
		assertTrue(dialog.isShowing());
		assertEquals(TITLES[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Azulão", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Songs 155425", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2012", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals("A 840 Hz tone, half a second long.",
			((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

		// a short screen, where the list scrolls
		RuntimeEnvironment.setQualifiers("h300dp");
		// The first recreation applies the short screen.
		screen.recreate();
		activity = screen.get();
		// the new screen has the playlist manager load the list again
		Host.runServices();
		// Row 1 is put at the top, so the second recreation can be checked against position 1.
		activity.getListView().setSelectionFromTop(1, 0);
		Host.idle();
		// This recreation must bring back both the dialog and the scroll position.
		screen.recreate();
		activity = screen.get();
		Host.runServices();
		// After recreation the latest dialog is the track info shown again, still for row 2.
		final Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals(TITLES[2], ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
		assertEquals(1, activity.getListView().getFirstVisiblePosition());
	}

	@Test
	public void theMediaServersTrackStreamAndListAreDownloadedShownAndRefreshed() throws Exception
	{
		// The three ScreenDriver checks run in order on one activity.
		ScreenDriver.showsTheStreamStatus(activity, 4, 6);
		ScreenDriver.downloadAndDelete(activity, 3, 12, 19);
		ScreenDriver.refreshShowsANewM3uLine(activity);
	}

	@Test
	public void upReturnsToTheLauncherAndTheServicesAreUnbound()
	{
		assertTrue(ScreenDriver.menu(activity, android.R.id.home));
		final Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Pausing and stopping leaves two unbound service connections.
		screen.pause().stop();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void startingAgainMarksThePlayingTrackAndClearsAStaleMark() throws Exception
	{
		ScreenDriver.play(activity, 1);
		final AudioCacheService cache = activity.cacheService;
		final String stale = activity.playlist.getUriAt(0);
		final String playing = activity.playlist.getUriAt(1);
		// Row 0 is marked PLAYING by hand while row 1 plays.
		cache.setState(stale, CacheState.PLAYING);
		// Starting again reconnects to the cache, which marks the playing URI and clears the stale
		// mark.
		screen.stop().restart().start();
		// The mark may land after start returns, so the test waits for it.
		Host.waitFor(() -> cache.getItem(playing).getState() == CacheState.PLAYING);
		assertEquals(CacheState.STOPPED, cache.getItem(stale).getState());
	}
}
