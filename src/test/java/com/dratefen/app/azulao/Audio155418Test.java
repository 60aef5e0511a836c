/*
 * Robolectric tests for the Audio155418 screen, whose playlist mixes asset tracks, a remote track,
 * a live stream and an m3u playlist served by the local media server. They drive the screen with
 * ScreenDriver and check the AudioService and the views together: the list and its expanded
 * playlist, the player controls, shuffle and repeat, refreshing the m3u, the options and context
 * menus, downloads into the cache, the track info dialog and the cache marks after a restart.
 * REMOTE_ROW and LIVE_ROW name the list rows that the remote-only and stream-only cases use.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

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

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class Audio155418Test {
	/**
	 * The remote track's address on the local media server; the shared text for a remote track
	 * ends with it.
	 */
	private static final String REMOTE = "http://127.0.0.1:8765/remote1.ogg";
	/**
	 * The list row of the remote track.
	 */
	private static final int REMOTE_ROW = 3;
	/**
	 * The list row of the live stream, which has a status page instead of tags and cannot be
	 * downloaded or set as a sound.
	 */
	private static final int LIVE_ROW = 4;

	private ActivityController<Audio155418> controller;
	private Audio155418 screen;
	private AudioService service;

	@Before
	public void openFromTheLauncher() throws Exception
	{
		// The controller, screen and service are fresh for each test.
		controller = Host.openScreen(1);
		screen = controller.get();
		service = screen.audioService;
	}

	/**
	 * The title shown on a list row, read through ScreenDriver.
	 */
	private String title(final int row)
	{
		return ScreenDriver.title(screen, row);
	}

	@Test
	public void listsItsExpandedPlaylistAndATapPlaysATrackWithTheControlsFollowing()
	{
		assertEquals("Audio 155418", screen.getTitle().toString());
		// the PLAYLIST entry more.m3u is expanded into the two tracks it lists
		assertEquals(7, screen.getListAdapter().getCount());
		// Row 0 is the first asset track, and row 6 is the last track taken from more.m3u.
		assertEquals("Morning song 18", title(0));
		assertEquals("More song 3", title(6));

		ScreenDriver.play(screen, 1);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("Evening call 18", service.getCurrentItem().getTitle());
		// While a track plays, pause is visible and play is GONE, so it does not take up room.
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.pause));
		assertEquals(View.GONE, ScreenDriver.visibility(screen, R.id.play));
		// The title view shows the service's now-playing text, not a text of its own.
		assertEquals(service.getNowPlayingText(), ScreenDriver.text(screen, R.id.track_title));
		assertEquals(TimeFormatter.format(Host.TRACK_MS), ScreenDriver.text(screen, R.id.time_total));
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar is enabled for a track with a known length, and its maximum is that length.
		assertTrue(seekBar.isEnabled());
		assertEquals(Host.TRACK_MS, seekBar.getMax());
	}

	@Test
	public void pauseBlinksTheTimeTheSeekBarSeeksPlayResumesNextAndPreviousMoveThePlayerAndStopEndsIt()
	{
		ScreenDriver.play(screen, 0);
		ScreenDriver.click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.play));
		// While the track is paused, the current time turns INVISIBLE after one ticker period and
		// VISIBLE after the next.
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.INVISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
		ScreenDriver.idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A seek while paused still moves the service and updates the current time at once,
		// without waiting for playback.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		Host.idle();
		assertEquals(300, service.getPosition());
		assertEquals(TimeFormatter.format(300), ScreenDriver.text(screen, R.id.time_current));

		// After resuming, both the time and the pause button are visible.
		ScreenDriver.click(screen, R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.time_current));
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.pause));

		// Next and previous each start a new track, so the test idles for PREPARE_MS before it
		// reads the current item.
		ScreenDriver.click(screen, R.id.next);
		ScreenDriver.idleFor(Host.PREPARE_MS);
		assertEquals("Evening call 18", service.getCurrentItem().getTitle());
		ScreenDriver.click(screen, R.id.prev);
		ScreenDriver.idleFor(Host.PREPARE_MS);
		assertEquals("Morning song 18", service.getCurrentItem().getTitle());

		// Stop puts the time back to 0:00 and shows the play button.
		ScreenDriver.click(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, ScreenDriver.visibility(screen, R.id.play));
		assertEquals("0:00", ScreenDriver.text(screen, R.id.time_current));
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

		// The submenus override the modes that the two taps set.
		ScreenDriver.menu(screen, R.id.shuffle_mode_off);
		ScreenDriver.menu(screen, R.id.repeat_mode_all);
		assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Only the repeat mode's stored value is checked here.
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", null));
		// A freshly built options menu checks the items that match the current modes.
		final MenuBuilder options = ScreenDriver.optionsMenu(screen);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void refreshHasTheManagerReloadTheM3uAndTheListFollows() throws Exception
	{
		// The m3u file on the local media server that the PLAYLIST entry lists.
		final Path m3u = Host.mediaServer().resolve("more.m3u");
		// The file's bytes are kept so the finally block can put them back and later tests still
		// see seven rows.
		final byte[] original = Files.readAllBytes(m3u);
		try
		{
			// Appends one more entry, pointing at the remote track, for the refresh to pick up.
			Files.write(m3u, "#EXTINF:1,More song 4\nhttp://127.0.0.1:8765/remote1.ogg\n".getBytes(), StandardOpenOption.APPEND);
			final MenuBuilder options = new MenuBuilder(screen);
			screen.onCreateOptionsMenu(options);
			screen.onOptionsItemSelected(options.findItem(R.id.refresh));
			// While the reload runs, the refresh item has an action view.
			assertTrue(options.findItem(R.id.refresh).getActionView() != null);
			// Running the services lets the playlist manager read the m3u again and the list
			// rebuild.
			Host.runServices();
			assertEquals(8, screen.getListAdapter().getCount());
			assertEquals("More song 4", title(7));
			// Once the list has its eighth row, the refresh item has no action view again.
			assertNull(options.findItem(R.id.refresh).getActionView());
		}
		finally
		{
			// Restores the m3u even when an assertion above fails.
			Files.write(m3u, original);
		}
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackSharesShowsAboutAndGoesUp()
	{
		ScreenDriver.menu(screen, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		// A short screen, so row 6 starts off below the visible part of the list.
		RuntimeEnvironment.setQualifiers("h240dp");
		rotate();
		// Row 6 is played after the rotation, so the jump happens on the recreated screen.
		ScreenDriver.play(screen, 6);
		ShadowToast.reset();
		ScreenDriver.menu(screen, R.id.goto_current_track);
		// Idles so that the scroll posted by the jump has run before the list is read.
		Host.idle();
		assertNull(ShadowToast.getLatestToast());
		// The list has scrolled so that row 6 is the last visible row, and no toast was shown.
		assertTrue(screen.getListView().getFirstVisiblePosition() > 0);
		assertEquals(6, screen.getListView().getLastVisiblePosition());

		final ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Share";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		// Registers one plain-text ACTION_SEND target, so the share submenu offers it at index 0.
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		final MenuBuilder options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		// The submenu comes from its own MenuBuilder, and the cast checks that the share item's
		// provider is a ShareActionProvider.
		final SubMenu targets = new MenuBuilder(screen).addSubMenu("Share");
		((ShareActionProvider) options.findItem(R.id.share).getActionProvider()).onPrepareSubMenu(targets);
		targets.performIdentifierAction(0, 0);
		final Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals("org.example.mail", shared.getComponent().getPackageName());
		// For a remote track the shared text is the title followed by its address.
		assertEquals("Listening to More song 3 http://127.0.0.1:8765/remote3.ogg", shared.getStringExtra(Intent.EXTRA_TEXT));

		ScreenDriver.menu(screen, R.id.about);
		final Dialog about = ShadowDialog.getLatestDialog();
		// The about dialog shows the version name.
		assertEquals("Version 4.6.2", ScreenDriver.text(about.findViewById(R.id.app_version)));

		ScreenDriver.menu(screen, android.R.id.home);
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		// Going up starts the launcher with FLAG_ACTIVITY_CLEAR_TOP set, so the launcher below in
		// the stack is reused.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarmAndSharesATrack()
	{
		// Mounted here rather than in @Before, since only this test needs the rows.
		final Host.MediaStoreProvider mediaStore = ScreenDriver.mountMediaStore();
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++)
		{
			// Action i + 1 on row i: 1 sets the ringtone from row 0, 2 the notification from row 1
			// and 3 the alarm from row 2.
			ScreenDriver.contextMenu(screen, i + 1, i);
			// Each default sound URI of that type leads to a media store row whose title is the
			// title of the row that was used.
			assertEquals(title(i), mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]))
				.getAsString(MediaStore.MediaColumns.TITLE));
		}

		// Action 4 shares the remote row, so the text carries its address.
		ScreenDriver.contextMenu(screen, 4, REMOTE_ROW);
		final Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Remote song " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aLiveStreamARingtoneWithoutAPhoneAndNoExternalStorageGiveTheirMessages()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is mounted first, so the toast comes from the live stream and not from
		// missing storage.
		ScreenDriver.contextMenu(screen, 2, LIVE_ROW);
		assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone, the context menu of row 0 does not offer the ringtone action, yet
		// selecting it anyway still gives a toast.
		assertFalse(ScreenDriver.offers(screen, 0, 1));
		ScreenDriver.contextMenu(screen, 1, 0);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

		// With storage removed, the alarm action on an asset row fails with its own message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ScreenDriver.contextMenu(screen, 3, 0);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRemoteTrackIsDownloadedIntoTheCacheAndDeleted() throws Exception
	{
		// Action 12 is not offered on the live stream's row, while downloadAndDelete uses it on
		// the remote row.
		assertFalse(ScreenDriver.offers(screen, LIVE_ROW, 12));
		ScreenDriver.downloadAndDelete(screen, REMOTE_ROW, 12, 19);
	}

	@Test
	public void aDownloadWhoseFileIsGoneLosesItsMarkWhenTheScreenStartsAgain() throws Exception
	{
		// The lambda restarts the screen at the point where ScreenDriver needs the check of the
		// cache's mark to happen.
		ScreenDriver.aDownloadWhoseFileIsGoneIsUnmarked(controller, REMOTE_ROW, 12, () -> controller.stop().restart().start());
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndSurvivesARotationWithTheListPosition() throws Exception
	{
		// Action 6 opens track info for row 0; the tags are read in the background, so the test
		// waits for showingTrackInfo.
		ScreenDriver.contextMenu(screen, 6, 0);
		Host.waitFor(() -> screen.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrackInfo(ShadowDialog.getLatestDialog());

		// a short screen, so that the list scrolls
		RuntimeEnvironment.setQualifiers("h240dp");
		rotate();
		// The list is scrolled between the two rotations, so the second one has a position to
		// restore.
		screen.getListView().setSelection(5);
		Host.idle();
		rotate();
		assertEquals(5, screen.getListView().getFirstVisiblePosition());
		// showingTrackInfo survives the rotations, so the recreated screen knows that the dialog
		// is open.
		assertTrue(screen.showingTrackInfo);
		// Android shows the open dialog again; Robolectric's showDialog keeps it apart from that restore
		screen.showDialog(2);
		assertTrackInfo(ShadowDialog.getLatestDialog());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
	{
		// Action 6 on the stream row shows its status page instead of file tags.
		ScreenDriver.showsTheStreamStatus(screen, LIVE_ROW, 6);
	}

	/**
	 * Recreates the activity, reads the new instance from the controller and runs the services so
	 * that it is connected and filled again.
	 */
	private void rotate()
	{
		controller.recreate();
		screen = controller.get();
		Host.runServices();
	}

	/**
	 * Checks the four tags that the dialog shows for the first asset track.
	 */
	private static void assertTrackInfo(final Dialog dialog)
	{
		assertEquals("Morning song 18", ScreenDriver.text(dialog.findViewById(R.id.title_text)));
		assertEquals("Azulão", ScreenDriver.text(dialog.findViewById(R.id.artist_text)));
		assertEquals("Songs 155418", ScreenDriver.text(dialog.findViewById(R.id.album_text)));
		assertEquals("2010", ScreenDriver.text(dialog.findViewById(R.id.year_text)));
	}

	@Test
	public void theCacheConnectionMarksThePlayingTrackAndClearsAStaleMark() throws Exception
	{
		ScreenDriver.play(screen, 1);
		final AudioCacheService cache = screen.audioCacheService;
		final String stale = screen.playlist.getUriAt(0);
		final String playing = screen.playlist.getUriAt(1);
		// A second entry is marked PLAYING by hand, so that after the restart two entries claim to
		// be playing.
		cache.setState(stale, CacheState.PLAYING);
		// The stop and start make the screen connect to the cache again, and that connection
		// should mark only the playing track.
		controller.stop().restart().start();
		Host.waitFor(() -> cache.getItem(playing).getState() == CacheState.PLAYING);
		assertEquals(CacheState.STOPPED, cache.getItem(stale).getState());
	}
}
