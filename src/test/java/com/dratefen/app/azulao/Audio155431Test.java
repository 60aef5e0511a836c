/*
 * Robolectric tests for the Audio155431 list screen, covering the playback controls, the cache
 * service, the option and context menus, sharing, track info and rotation. Most actions go through
 * local helpers. play taps a visible row and waits for the audio service, and option prepares the
 * menu built in setup before selecting an item. contextItem long-presses a row and picks a context
 * item by its label. Setup mounts external storage and builds the options menu once so option can
 * find items in it. Each test starts from a newly opened screen.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio155431Test {
	/**
	 * Used to restart or recreate the activity; tests read controller.get() again after a
	 * recreate.
	 */
	private ActivityController<Audio155431> controller;
	private Audio155431 screen;
	/**
	 * The list of the activity opened in setup; the rotation test reassigns it to the recreated
	 * activity's list.
	 */
	private ListView list;
	/**
	 * Built once in setup through onCreateOptionsMenu; option refreshes it with
	 * onPrepareOptionsMenu before each selection.
	 */
	private MenuBuilder menu;

	@Before
	public void openFromTheLauncher() throws Exception
	{
		// Mounted before the screen opens, so context items that write sounds find storage unless
		// a test unmounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Host.openScreen(7);
		screen = controller.get();
		list = screen.getListView();
		menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
	}

	private String text(final View parent, final int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void play(final int row) throws InterruptedException
	{
		// Clicks the row's child view, so row must be on screen; running services lets playback
		// start, and the wait returns once the service reports playing.
		list.performItemClick(list.getChildAt(row), row, row);
		Host.runServices();
		Host.waitFor(() -> screen.audioService.isPlaying());
	}

	private boolean option(final int id)
	{
		// Preparing first updates the check marks and visibility, so the selection sees the
		// current state.
		screen.onPrepareOptionsMenu(menu);
		// Up is not in the built menu, so an ActionMenuItem carrying android.R.id.home is made for
		// it; the result is whether the screen handled the item.
		return screen.onOptionsItemSelected(id == android.R.id.home
			? new ActionMenuItem(screen, 0, id, 0, 0, "up") : menu.findItem(id));
	}

	/** Long-presses the row and chooses the item of its context menu, as a user would; false when it is not there. */
	private boolean contextItem(final int row, final int title)
	{
		list.getChildAt(row).performLongClick();
		final AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter items = contextMenu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			// Items are matched on the label resolved from the string resource, which is the text
			// the dialog lists.
			if (items.getItem(i).toString().equals(screen.getString(title)))
			{
				shadowOf(contextMenu).clickOnItem(i);
				// Running services lets a chosen action that starts a service finish before the
				// caller checks its effect.
				Host.runServices();
				return true;
			}
		}
		// When no label matches, the menu is dismissed so it does not stay open, and false reports
		// that the item was not offered.
		contextMenu.dismiss();
		return false;
	}

	@Test
	public void theListShowsTheTracksWithBothServicesBound()
	{
		assertNotNull(screen.audioService);
		assertNotNull(screen.cacheService);
		// the PLAYLIST entry more.m3u is expanded into the two tracks it lists
		assertEquals(7, list.getChildCount());
		assertEquals("Morning song 31", text(list.getChildAt(0), R.id.title));
		assertEquals("Alarm call 31", text(list.getChildAt(2), R.id.title));
		assertEquals("More song 3", text(list.getChildAt(6), R.id.title));
		// Rows also show a description line, checked here on row 1.
		assertEquals("A 870 Hz tone, half a second long.", text(list.getChildAt(1), R.id.description));
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception
	{
		play(1);
		assertEquals("Evening call 31", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(Host.TRACK_MS, seekBar.getMax());
		// The playing row's state view becomes visible, which marks that row in the list.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.state).getVisibility());
	}

	@Test
	public void pauseBlinksTheCurrentTimeAndPlayResumes() throws Exception
	{
		play(0);
		ScreenDriver.click(screen, R.id.pause);
		assertTrue(screen.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		final View time = screen.findViewById(R.id.time_current);
		// Idles the main looper one ticker period at a time: the label is hidden after the first
		// period and shown after the second, and a third moves the blink on before Play is tapped.
		ShadowLooper.idleMainLooper(ProgressTicker.PERIOD_MILLIS, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(ProgressTicker.PERIOD_MILLIS, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(ProgressTicker.PERIOD_MILLIS, TimeUnit.MILLISECONDS);
		ScreenDriver.click(screen, R.id.play);
		assertTrue(screen.audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheTracksAndStopEnds() throws Exception
	{
		play(0);
		ScreenDriver.click(screen, R.id.next);
		// Each skip is awaited until the service plays again, because the new track does not play
		// at once.
		Host.waitFor(() -> screen.audioService.isPlaying());
		assertEquals("Evening call 31", screen.audioService.getNowPlayingText());
		assertEquals("Evening call 31", text(screen.getWindow().getDecorView(), R.id.track_title));
		ScreenDriver.click(screen, R.id.prev);
		Host.waitFor(() -> screen.audioService.isPlaying());
		assertEquals("Morning song 31", text(screen.getWindow().getDecorView(), R.id.track_title));
		ScreenDriver.click(screen, R.id.stop);
		assertTrue(screen.audioService.isStopped());
		// Stop empties the title instead of keeping the last track's name.
		assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception
	{
		play(0);
		ScreenDriver.click(screen, R.id.pause);
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A drag is simulated by calling the listener with fromUser true; after idling, both the
		// service position and the bar are at 300 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		Host.idle();
		assertEquals(300, screen.audioService.getPosition());
		assertEquals(300, seekBar.getProgress());
	}

	@Test
	public void aRestartedPlayerConnectionMarksThePlayingTrackAndClearsAStaleMark() throws Exception
	{
		// Row 1 plays while row 0 is marked PLAYING by hand, so the restart has a stale mark to
		// clear.
		ScreenDriver.play(screen, 1);
		// Held across the restart; the setting below keeps the screen connected to this same
		// object.
		final AudioCacheService cache = screen.cacheService;
		final String stale = screen.playlist.getUriAt(0);
		final String playing = screen.playlist.getUriAt(1);
		cache.setState(stale, CacheState.PLAYING);
		// as on a device, unbinding does not disconnect: the screen keeps its cache service
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		// The restart makes the screen bring the cache in line with the player; the wait covers
		// the marking of the playing URI before the stale mark is read.
		controller.stop().restart().start();
		Host.waitFor(() -> cache.getItem(playing).getState() == CacheState.PLAYING);
		assertEquals(CacheState.STOPPED, cache.getItem(stale).getState());
	}

	private int icon(final int id)
	{
		// The drawable's source resource id shows which indicator image is displayed.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String preference(final String key)
	{
		// The modes are stored by name in the preferences file named after AudioActivity.
		return screen.getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0).getString(key, null);
	}

	@Test
	public void theShuffleAndRepeatControlsAndSubmenusSetTheModes() throws Exception
	{
		// A tap on the shuffle box turns shuffle on, shows a toast, swaps the icon and stores
		// SHUFFLE under PLAYLIST_MODE.
		ScreenDriver.click(screen, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
		assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
		assertEquals(PlayOrder.SHUFFLE, screen.audioService.getPlayOrder());
		// The submenu item sets sequential order directly, and the icon follows it.
		option(R.id.shuffle_mode_off);
		assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
		assertEquals(PlayOrder.SEQUENTIAL, screen.audioService.getPlayOrder());
		// Preparing the menu again updates the check marks, so the item for the current mode is
		// checked.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

		ScreenDriver.click(screen, R.id.indicator_repeat_box);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
		assertEquals(RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());
		// A true result shows the screen handled the repeat item itself.
		assertTrue(option(R.id.repeat_mode_all));
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
		assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
		assertEquals(RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void theOptionsMenuGoesToTheCurrentTrackSharesItAndShowsAbout() throws Exception
	{
		// With nothing playing, goto is still handled but only shows a toast.
		assertTrue(option(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		play(2);
		list.setSelection(0);
		// Cleared so the null check below shows that the second goto made no toast.
		ShadowToast.reset();
		assertTrue(option(R.id.goto_current_track));
		assertNull(ShadowToast.getLatestToast());
		assertEquals(2, list.getSelectedItemPosition());

		// Registers one ACTION_SEND text/plain target, so the share provider has an item to list.
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		final ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = target.activityInfo.name = "org.example.mail";
		target.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(send, target);
		// The menu is built again after the target is registered, and the provider's submenu is
		// prepared by hand, so its first item is that target.
		menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		final SubMenu targets = menu.findItem(R.id.share).getSubMenu();
		((ShareActionProvider) menu.findItem(R.id.share).getActionProvider()).onPrepareSubMenu(targets);
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
		final Intent shared = shadowOf(screen).getNextStartedActivity();
		// The share text names the playing track, which is row 2.
		assertEquals("Listening to Alarm call 31", shared.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(option(R.id.about));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		// Up is handled even though it is not in the built menu, and it starts the launcher with
		// CLEAR_TOP set.
		assertTrue(option(android.R.id.home));
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void theContextMenuSetsARingtoneNotificationAndAlarm() throws Exception
	{
		// Each default sound starts unset in the new media store and is set once the matching
		// context item is chosen on rows 0 to 2.
		Host.createMediaStore();
		final int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
			R.string.audio_context_menu_alarm_sound };
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++)
		{
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
			assertTrue(contextItem(i, titles[i]));
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
		}
	}

	@Test
	public void withoutExternalStorageOrTelephonyTheContextMenuSaysWhy() throws Exception
	{
		// The alarm sound needs no phone but does need external storage; storage is mounted again
		// after the check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(contextItem(0, R.string.audio_context_menu_alarm_sound));
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
			.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone, the ringtone item is not offered at all.
		assertFalse(contextItem(0, R.string.audio_context_menu_ringtone));
		// a menu built while the phone was there
		final RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		// Passing the item straight to onContextItemSelected shows the phone is checked again when
		// the item is chosen: there is a toast, and no SetRingtoneService is started.
		screen.onContextItemSelected(ringtone);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
			.noneMatch(started -> started.getComponent().getClassName().endsWith("SetRingtoneService")));
	}

	@Test
	public void theContextMenuSharesTheTrack() throws Exception
	{
		// Share on row 1 starts ACTION_SEND with text naming that row's track.
		assertTrue(contextItem(1, R.string.audio_context_menu_share));
		final Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Evening call 31", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theMediaServersTrackStreamAndListAreDownloadedShownAndRefreshed() throws Exception
	{
		// Runs the same shared ScreenDriver scenarios as the Audio155430 tests.
		ScreenDriver.showsTheStreamStatus(screen, 4, 6);
		ScreenDriver.downloadAndDelete(screen, 3, 12, 19);
		ScreenDriver.refreshShowsANewM3uLine(screen);
	}

	@Test
	public void aDownloadWhoseFileIsGoneLosesItsMarkWhenTheScreenStartsAgain() throws Exception
	{
		// As in the restart test above, unbinding must not disconnect, so the screen keeps its
		// cache service across the restart passed in.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		ScreenDriver.aDownloadWhoseFileIsGoneIsUnmarked(controller, 3, 12, () -> controller.stop().restart().start());
	}

	@Test
	public void trackInfoShowsTheTagsAndTheDialogAndListPositionSurviveARotation() throws Exception
	{
		// Opens track info for row 1; the dialog is not up at once, hence the wait.
		assertTrue(contextItem(1, R.string.audio_context_menu_track_info));
		Host.waitFor(() -> screen.showingTrackInfo);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Evening call 31", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Azulão", text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("Songs 155431", text(info.getWindow().getDecorView(), R.id.album_text));
		// This screen's dialog also shows a year.
		assertEquals("2011", text(info.getWindow().getDecorView(), R.id.year_text));
		assertEquals("A 870 Hz tone, half a second long.", text(info.getWindow().getDecorView(), R.id.description_text));

		// a screen that shows only part of the list
		RuntimeEnvironment.setQualifiers("h300dp");
		// Recreated on the short screen so that selecting row 2 scrolls the list; first > 0
		// confirms it did.
		controller.recreate();
		Host.runServices();
		list = controller.get().getListView();
		list.setSelection(2);
		Host.idle();
		final int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		// A second recreate must show the dialog again for the same track and restore the first
		// visible row.
		controller.recreate();
		Host.runServices();
		screen = controller.get();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Evening call 31", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Songs 155431", text(info.getWindow().getDecorView(), R.id.album_text));
		assertEquals(first, screen.getListView().getFirstVisiblePosition());
	}
}
