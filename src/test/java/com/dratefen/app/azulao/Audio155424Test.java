/*
 * Robolectric tests for the Audio155424 screen, which openFromTheLauncher opens through Host. They
 * cover the track list, the player controls, the shuffle and repeat modes, the options and context
 * menus, the track info dialog across rotations, the media server checks, up navigation and the
 * cache marks. Rows are tapped with tapRow and options picked with menu, and both run
 * Host.runServices afterwards so the assertions see what the services did. Other actions go
 * through ScreenDriver. The share submenu is built by hand here, from a send target the test
 * registers.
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
 * Under Robolectric each test gets a new application, so toasts, dialogs and preferences start
 * from their defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio155424Test {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * rotate replaces screen with the controller's new activity; service keeps the one read in
	 * setup.
	 */
	private ActivityController<Audio155424> controller;
	private Audio155424 screen;
	private AudioService service;

	@Before
	public void openFromTheLauncher() throws Exception
	{
		controller = Host.openScreen(3);
		screen = controller.get();
		service = screen.audioService;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(final int id)
	{
		return (T) screen.findViewById(id);
	}

	private void tapRow(final int row)
	{
		final ListView list = screen.getListView();
		// Clicks the visible child at row with row as both position and id, so it matches the
		// adapter row only while the list is at the top.
		list.performItemClick(list.getChildAt(row), row, row);
		// Runs the work the tap hands to the services before the caller asserts on playback.
		Host.runServices();
	}

	private void menu(final int id)
	{
		// Robolectric's clickMenuItem passes the id to the activity as a selected options item.
		shadowOf(screen).clickMenuItem(id);
		Host.runServices();
	}

	/** Long-presses the row, as the user does, and gives the titles of the context menu's items. */
	private List<String> contextMenu(final int row)
	{
		final ListView list = screen.getListView();
		// The context menu appears as an AlertDialog whose list adapter yields the entries in menu
		// order.
		list.showContextMenuForChild(list.getChildAt(row));
		final ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
		{
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	/** Long-presses the row and picks the context menu item with that title. */
	private void contextMenu(final int row, final int titleId)
	{
		// indexOf gives -1 when the title is missing, as the ringtone entry is without a phone,
		// and the assert catches it before a wrong click.
		final int index = contextMenu(row).indexOf(screen.getString(titleId));
		assertTrue(index >= 0);
		// Clicks by index in the dialog just read, so index and entry agree.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		Host.runServices();
	}

	@Test
	public void listShowsTheTracksAndATapPlaysOneWithTheControlsFollowing()
	{
		final ListView list = screen.getListView();
		final String[] titles = { "Morning song 24", "Evening call 24", "Alarm call 24", "Remote song 24", "Live radio 24",
			"More song 2", "More song 3" };
		// All seven rows must be laid out at once, which the default screen height allows.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		// Row 1 plays Evening call 24.
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Evening call 24", service.getCurrentItem().getTitle());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		// Play is GONE, not just hidden, while playing.
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals("Evening call 24", ScreenDriver.text(screen, R.id.track_title));
		assertEquals(Host.TRACK_MS, ((SeekBar) view(R.id.seekbar)).getMax());
		assertEquals("0:00", ScreenDriver.text(screen, R.id.time_total));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		tapRow(0);
		ScreenDriver.click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// While paused, each ticker period toggles the time: hidden, then shown.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		// A third period hides it again, so the check after play shows that resuming makes it
		// visible at once.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);

		ScreenDriver.click(screen, R.id.play);
		assertTrue(service.isPlaying());
		// Play resumes the paused track.
		assertEquals("Morning song 24", service.getCurrentItem().getTitle());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThePlayer()
	{
		tapRow(0);
		// In the default order, next and prev step one row each way.
		ScreenDriver.click(screen, R.id.next);
		assertEquals("Evening call 24", service.getCurrentItem().getTitle());
		assertEquals("Evening call 24", ScreenDriver.text(screen, R.id.track_title));
		ScreenDriver.click(screen, R.id.prev);
		assertEquals("Morning song 24", service.getCurrentItem().getTitle());
	}

	@Test
	public void stopFromTheControlsOrTheMenuResetsTheControls()
	{
		tapRow(2);
		// Stopping puts the seek bar and the elapsed time back at zero as well as changing the
		// state.
		ScreenDriver.click(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
		assertEquals("0:00", ScreenDriver.text(screen, R.id.time_current));

		tapRow(0);
		// The stop menu item uses the same id as the button and stops playback the same way.
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		tapRow(0);
		// Paused so playback cannot move the position before it is read.
		ScreenDriver.click(screen, R.id.pause);
		final SeekBar seekBar = view(R.id.seekbar);
		// fromUser true stands for a user drag to 300.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		// Host.idle lets the seek reach the service before the checks.
		Host.idle();
		assertEquals(300, service.getPosition());
		assertEquals(300, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatBoxesShowToastKeepAndApplyTheMode()
	{
		// Preferences are stored under the AudioActivity name, not this class's name.
		final SharedPreferences prefs = app.getSharedPreferences(
			"com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE);
		ScreenDriver.click(screen, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The mode is stored as its enum name.
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on,
			shadowOf(((ImageView) view(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());

		ScreenDriver.click(screen, R.id.indicator_repeat_box);
		// Two clicks from off end on repeat all; the first click's toast is replaced by the
		// second's.
		ScreenDriver.click(screen, R.id.indicator_repeat_box);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all,
			shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shuffleAndRepeatSubmenusCheckTheModeAndApplyTheChoice()
	{
		final MenuBuilder options = ScreenDriver.optionsMenu(screen);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_off).isChecked());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Running onPrepareOptionsMenu again on the same menu updates the checks to the chosen
		// modes.
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackSharesAndShowsAbout()
	{
		// Before anything plays there is no current track, so only a toast appears.
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		tapRow(1);
		// Resetting the selection and the toasts makes the next checks depend on the menu item
		// alone.
		screen.getListView().setSelection(0);
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		assertEquals(1, screen.getListView().getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());

		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Registers a resolve info for a plain-text send, so the share provider has a target to
		// list.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, ScreenDriver.shareTarget());
		final MenuBuilder options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		// A fresh options menu is created, and its share provider fills a separate submenu whose
		// entry with id 0 is then picked.
		final SubMenu share = options.addSubMenu("share");
		((ShareActionProvider) options.findItem(R.id.share).getActionProvider()).onPrepareSubMenu(share);
		share.performIdentifierAction(0, 0);
		// The started intent goes to the registered target's package and carries the playing
		// title.
		final Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("org.example.mail", started.getComponent().getPackageName());
		assertEquals("Listening to Evening call 24", started.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The about dialog must hold a view for the app version.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_version));
	}

	@Test
	public void contextMenuSetsTheTrackAsRingtoneNotificationAndAlarmSound()
	{
		// The media store is mounted first; each of three rows becomes a different default sound,
		// checked only for a URI being present.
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage turns the alarm choice into a toast.
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

		// without a phone there is no ringtone to set
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
			.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Storage is still unmounted, so these entries do not depend on it; the ringtone entry
		// drops out once the phone type is none.
		assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), contextMenu(0));
	}

	@Test
	public void contextMenuSharesTheTrack()
	{
		// Nothing plays here, so the shared text names row 2's track.
		contextMenu(2, R.string.audio_context_menu_share);
		final Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("Listening to Alarm call 24", started.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndSurvivesRotationsWithTheListPosition() throws Exception
	{
		contextMenu(1, R.string.audio_context_menu_track_info);
		// Waits until the screen flags the dialog as showing before reading it.
		Host.waitFor(() -> screen.showingTrackInfo);
		assertTrackInfo(ShadowDialog.getLatestDialog());

		rotate("land");
		// On the short landscape screen, selecting row 2 scrolls the list, and idle updates the
		// layout.
		screen.getListView().setSelection(2);
		Host.idle();
		final int first = screen.getListView().getFirstVisiblePosition();
		assertTrue(first > 0);
		// Two more recreations must keep that scroll position and the dialog flag.
		rotate("port");
		rotate("land");
		assertEquals(first, screen.getListView().getFirstVisiblePosition());
		assertTrue(screen.showingTrackInfo);
		// Android shows the open dialog again; Robolectric's showDialog keeps it apart from that restore
		screen.showDialog(2);
		// The dialog belongs to the newest activity, the one now held in screen.
		assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertTrackInfo(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theMediaServersTrackStreamAndListAreDownloadedShownAndRefreshed() throws Exception
	{
		// The three ScreenDriver checks run in order on one screen.
		ScreenDriver.showsTheStreamStatus(screen, 4, 6);
		ScreenDriver.downloadAndDelete(screen, 3, 12, 19);
		ScreenDriver.refreshShowsANewM3uLine(screen);
	}

	private static void assertTrackInfo(final Dialog dialog)
	{
		assertTrue(dialog.isShowing());
		// Read by index against ids, so each string lines up with its view.
		final String[] shown = { "Evening call 24", "Azulão", "Songs 155424", "2011", "A 630 Hz tone, half a second long." };
		final int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text };
		for (int i = 0; i < ids.length; i++)
		{
			assertEquals(shown[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
		}
	}

	/** Turns the device, on a screen short enough that the list scrolls. */
	private void rotate(final String orientation)
	{
		// Anything but land gives the portrait qualifiers.
		RuntimeEnvironment.setQualifiers(orientation.equals("land") ? "w640dp-h360dp-land" : "w360dp-h640dp-port");
		// The configuration change recreates the activity, and visible() attaches it so the list
		// lays out.
		controller.configurationChange(app.getResources().getConfiguration()).visible();
		screen = controller.get();
		// the new screen has the playlist manager load the list again
		Host.runServices();
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		menu(android.R.id.home);
		// The up intent names Activity000; the mask allows other flags alongside CLEAR_TOP.
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void theCacheConnectionMarksThePlayingTrackAndClearsAStaleMark() throws Exception
	{
		ScreenDriver.play(screen, 1);
		final AudioCacheService cache = screen.audioCacheService;
		final String stale = screen.playlist.getUriAt(0);
		final String playing = screen.playlist.getUriAt(1);
		// Row 0 is marked PLAYING by hand while row 1 is the one playing.
		cache.setState(stale, CacheState.PLAYING);
		// Stopping and restarting reconnects to the cache, which then marks the playing URI and
		// clears the stale mark.
		controller.stop().restart().start();
		// The mark can come after start returns, hence the wait.
		Host.waitFor(() -> cache.getItem(playing).getState() == CacheState.PLAYING);
		assertEquals(CacheState.STOPPED, cache.getItem(stale).getState());
	}
}
