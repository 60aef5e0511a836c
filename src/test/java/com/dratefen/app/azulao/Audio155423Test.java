/*
 * Robolectric tests that open the Audio155423 screen through Host and drive it as a user would.
 * They tap rows, press the player controls, pick options and context menu items, rotate the
 * device, and stop and restart the screen. Each test works on the controller, activity and audio
 * service read in openFromTheLauncher. It then checks the views, the service, shared preferences,
 * toasts, dialogs and started intents. After an action the tests let Host or ScreenDriver run
 * pending work, so the assertions see its effects.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric runs each test on a new application, so state written by one test, such as the
 * preferences or the latest toast, is not seen by the next.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio155423Test {
	/**
	 * Used for the preferences, ringtone, telephony and resource lookups; it stays the same across
	 * rotations, unlike screen.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tests can rotate, stop and restart the same screen; after each rotation
	 * controller.get() returns a new activity.
	 */
	private ActivityController<Audio155423> controller;
	private Audio155423 screen;
	/**
	 * Read once in setup; rotate refreshes screen but never this field.
	 */
	private AudioService service;

	@Before
	public void openFromTheLauncher() throws Exception
	{
		controller = Host.openScreen(15);
		screen = controller.get();
		service = screen.audioService;
	}

	/** Long-presses the row, as the user does, and gives the titles of the context menu's items. */
	private List<String> contextMenu(final int row)
	{
		// Robolectric shows this list context menu as an AlertDialog, so after the long-press the
		// latest dialog's list holds the entries in menu order.
		final ListView list = screen.getListView();
		// getChildAt takes a visible position, so row matches the adapter position only while the
		// list is scrolled to the top.
		list.showContextMenuForChild(list.getChildAt(row));
		final ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
		{
			// Each adapter item's toString is its title, which contextMenu(row, titleId) then
			// looks up by string.
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	/** Long-presses the row and picks the context menu item with that title. */
	private void contextMenu(final int row, final int titleId)
	{
		// indexOf gives -1 when the title is absent, for instance the ringtone entry when there is
		// no phone, so the assert stops the test before a wrong entry is clicked.
		final int index = contextMenu(row).indexOf(screen.getString(titleId));
		assertTrue(index >= 0);
		// Clicks by position in the same dialog that contextMenu(row) just read, so index and
		// entry agree.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		// Runs the work the choice hands on before the caller asserts on ringtones, toasts or
		// started intents.
		Host.runServices();
	}

	@Test
	public void listShowsTheTracksAndATapPlaysOneWithTheControlsFollowing()
	{
		final ListView list = screen.getListView();
		// the PLAYLIST entry more.m3u is expanded into the two tracks it lists
		final String[] titles = { "Morning song 23", "Evening call 23", "Alarm call 23", "Remote song 23",
			"Live radio 23", "More song 2", "More song 3" };
		// getChildCount counts laid-out rows, so this needs all seven rows to fit on the default
		// screen; rotate switches to a shorter one where the list scrolls.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		// both services are bound, the cache with this screen's own file
		assertTrue(screen.serviceBound && screen.cacheServiceBound);
		// The cache file name is the screen's class name followed by _cache.dat.
		assertEquals("Audio155423_cache.dat", screen.audioCacheService.cacheFileName);
		// Row 1 is the second track, Evening call 23.
		ScreenDriver.play(screen, 1);
		assertTrue(service.isPlaying());
		assertEquals("Evening call 23", service.getCurrentItem().getTitle());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.pause));
		// Play is GONE rather than INVISIBLE while playing, so it takes no room beside pause.
		assertEquals(View.GONE, ScreenDriver.visibility(screen, R.id.play));
		assertEquals("Evening call 23", ScreenDriver.text(screen, R.id.track_title));
		assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:00", ScreenDriver.text(screen, R.id.time_total));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		ScreenDriver.play(screen, 0);
		ScreenDriver.click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.play));
		// While paused, each ProgressTicker period flips time_current: hidden after the first,
		// shown after the second.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.INVISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
		// A third period leaves the time in its hidden phase, so the visible check after play
		// shows that resuming brings it back at once rather than on the next tick.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);

		ScreenDriver.click(screen, R.id.play);
		assertTrue(service.isPlaying());
		// Resuming keeps the paused track instead of starting another one.
		assertEquals("Morning song 23", service.getCurrentItem().getTitle());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.pause));
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveThePlayer()
	{
		ScreenDriver.play(screen, 0);
		// With the default order, next moves one row down from Morning song 23 and prev moves
		// back.
		ScreenDriver.click(screen, R.id.next);
		assertEquals("Evening call 23", service.getCurrentItem().getTitle());
		assertEquals("Evening call 23", ScreenDriver.text(screen, R.id.track_title));
		ScreenDriver.click(screen, R.id.prev);
		assertEquals("Morning song 23", service.getCurrentItem().getTitle());
	}

	@Test
	public void stopFromTheControlsOrTheMenuResetsTheControls()
	{
		// Besides the state, stop resets the seek bar to 0 and the elapsed time to 0:00.
		ScreenDriver.play(screen, 2);
		ScreenDriver.click(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.play));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", ScreenDriver.text(screen, R.id.time_current));

		ScreenDriver.play(screen, 0);
		// The options menu's stop item shares the stop button's id and has the same effect on the
		// state and the play button.
		ScreenDriver.menu(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.play));
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		ScreenDriver.play(screen, 0);
		// Pausing first keeps playback from moving the position between the seek and the check.
		ScreenDriver.click(screen, R.id.pause);
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, and 300 as the new
		// progress.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		// Host.idle runs the pending work so the seek is done before the position is read.
		Host.idle();
		assertEquals(300, service.getPosition());
		assertEquals(300, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatBoxesShowToastKeepAndApplyTheMode()
	{
		// Modes are stored under the AudioActivity preferences name, not this screen's class name.
		final SharedPreferences prefs = app.getSharedPreferences(
			"com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE);
		ScreenDriver.click(screen, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Each mode is kept as its enum constant's name.
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on,
			shadowOf(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());

		// Starting from off, the second click lands on repeat all; only the latest toast is
		// checked.
		ScreenDriver.click(screen, R.id.indicator_repeat_box);
		ScreenDriver.click(screen, R.id.indicator_repeat_box);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all,
			shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shuffleAndRepeatSubmenusCheckTheModeAndApplyTheChoice()
	{
		// optionsMenu builds the menu from the current state, in which both modes start off.
		final MenuBuilder options = ScreenDriver.optionsMenu(screen);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_off).isChecked());

		ScreenDriver.menu(screen, R.id.shuffle_mode_on);
		ScreenDriver.menu(screen, R.id.repeat_mode_single);
		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Running onPrepareOptionsMenu again on the menu built earlier shows that the checks
		// follow the modes the service now has.
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackSharesAndShowsAbout()
	{
		// With nothing played yet, the item only shows a toast.
		ScreenDriver.menu(screen, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		ScreenDriver.play(screen, 1);
		// Moving the selection to row 0 and clearing toasts first means the later checks prove the
		// item itself selected row 1 and showed no toast.
		screen.getListView().setSelection(0);
		ShadowToast.reset();
		ScreenDriver.menu(screen, R.id.goto_current_track);
		assertEquals(1, screen.getListView().getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());

		final SubMenu share = ScreenDriver.shareMenu(screen);
		// Picks the share entry with id 0; the intent it starts names the target's package and
		// carries the playing title.
		share.performIdentifierAction(0, 0);
		final Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("org.example.mail", started.getComponent().getPackageName());
		assertEquals("Listening to Evening call 23", started.getStringExtra(Intent.EXTRA_TEXT));

		ScreenDriver.menu(screen, R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The about dialog is checked only for being shown and holding the version view.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_version));
	}

	@Test
	public void contextMenuSetsTheTrackAsRingtoneNotificationAndAlarmSound()
	{
		// The media store is mounted first; each row goes to a different kind of sound, and only
		// the presence of each default URI is checked, not which track it points to.
		ScreenDriver.mountMediaStore();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void contextMenuTellsWhenNoSoundCanBeSet()
	{
		// With storage unmounted, the alarm choice ends in a toast instead of a new sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

		// without a phone there is no ringtone to set
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
			.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Storage is still unmounted, so the notification and alarm entries are listed regardless
		// of storage, while the ringtone entry drops out once there is no phone.
		assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), contextMenu(0));
	}

	@Test
	public void contextMenuSharesTheTrack()
	{
		// Nothing is playing here, so the shared text comes from row 2's track itself.
		contextMenu(2, R.string.audio_context_menu_share);
		final Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("Listening to Alarm call 23", started.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndSurvivesRotationsWithTheListPosition() throws Exception
	{
		contextMenu(1, R.string.audio_context_menu_track_info);
		// The dialog is read only after showingTrackInfo is set, so the test waits for that flag
		// first.
		Host.waitFor(() -> screen.showingTrackInfo);
		assertTrackInfo(ShadowDialog.getLatestDialog());

		rotate("land");
		// On the short landscape screen, selecting row 2 scrolls the list; idle lets the layout
		// run so the first visible position is current.
		screen.getListView().setSelection(2);
		Host.idle();
		final int first = screen.getListView().getFirstVisiblePosition();
		assertTrue(first > 0);
		// Two more recreations must bring back the same scroll position and keep the dialog flag
		// set.
		rotate("port");
		rotate("land");
		assertEquals(first, screen.getListView().getFirstVisiblePosition());
		assertTrue(screen.showingTrackInfo);
		// Android shows the open dialog again; Robolectric's showDialog keeps it apart from that restore
		screen.showDialog(2);
		// The dialog shown this way belongs to the newest activity, the one rotate stored in
		// screen.
		assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertTrackInfo(ShadowDialog.getLatestDialog());
	}

	/**
	 * Both arrays are read by index, so each expected text must stay at the same place as its view
	 * id.
	 */
	private static void assertTrackInfo(final Dialog dialog)
	{
		assertTrue(dialog.isShowing());
		final String[] shown = { "Evening call 23", "Azulão", "Songs 155423", "2011", "A 1350 Hz tone, half a second long." };
		final int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text };
		for (int i = 0; i < ids.length; i++)
		{
			assertEquals(shown[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
		}
	}

	/** Turns the device, on a screen short enough that the list scrolls. */
	private void rotate(final String orientation)
	{
		// Any value other than land gives the portrait qualifiers.
		RuntimeEnvironment.setQualifiers(orientation.equals("land") ? "w640dp-h360dp-land" : "w360dp-h640dp-port");
		// configurationChange recreates the activity, and visible() attaches it so its views lay
		// out.
		controller.configurationChange(app.getResources().getConfiguration()).visible();
		screen = controller.get();
		// Runs the new activity's pending service work before the caller checks it.
		Host.runServices();
	}

	@Test
	public void theMediaServersTrackStreamAndListAreDownloadedShownAndRefreshed() throws Exception
	{
		// The three ScreenDriver checks run in this order on the same screen, with the row numbers
		// passed as they stand.
		ScreenDriver.showsTheStreamStatus(screen, 4, 6);
		ScreenDriver.downloadAndDelete(screen, 3, 12, 19);
		ScreenDriver.refreshShowsANewM3uLine(screen);
	}

	@Test
	public void theCacheConnectionMarksThePlayingTrackAndClearsAStaleMark() throws Exception
	{
		ScreenDriver.play(screen, 1);
		final AudioCacheService cache = screen.audioCacheService;
		// Rows 0 and 1 give the stale and the playing URI; row 0 is then marked PLAYING by hand
		// although row 1 is the one playing.
		final String stale = screen.playlist.getUriAt(0);
		final String playing = screen.playlist.getUriAt(1);
		cache.setState(stale, CacheState.PLAYING);
		// Stopping and starting again reconnects to the cache, and on that connection the playing
		// URI is marked and the stale mark goes back to STOPPED.
		controller.stop().restart().start();
		// The mark may land after start returns, so the test waits for it.
		Host.waitFor(() -> cache.getItem(playing).getState() == CacheState.PLAYING);
		assertEquals(CacheState.STOPPED, cache.getItem(stale).getState());
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		// android.R.id.home is the action bar's up item.
		ScreenDriver.menu(screen, android.R.id.home);
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		// Masking with CLEAR_TOP lets the intent carry other flags as well.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
