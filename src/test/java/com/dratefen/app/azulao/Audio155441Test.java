package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio155441Test {
	private ActivityController<Audio155441> controller;
	private Audio155441 screen;
	private AudioService service;

	@Before
	public void openFromTheLauncher() throws Exception
	{
		controller = Host.openScreen(18);
		screen = controller.get();
		service = screen.audioService;
	}

	private static void idleFor(final long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void play(final int row)
	{
		final ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		Host.runServices();
		idleFor(Host.PREPARE_MS);
	}

	private void click(final int id)
	{
		screen.findViewById(id).performClick();
		Host.runServices();
	}

	private void menu(final int id)
	{
		screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, "item"));
		Host.runServices();
	}

	private void contextMenu(final int group, final int row)
	{
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		Host.runServices();
	}

	private String text(final int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(final int id)
	{
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void listsItsTracksAndATapPlaysOneWithTheControlsFollowing()
	{
		assertEquals("Audio 155441", screen.getTitle().toString());
		assertTrue(screen.audioCacheService != null && screen.cacheBound);
		// its own connection switches the cache service to its own file
		assertEquals("Audio155441_cache.dat", screen.audioCacheService.cacheFileName);
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Morning song 41", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());

		play(1);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("Evening call 41", service.getCurrentItem().getTitle());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(service.getNowPlayingText(), text(R.id.track_title));
		assertEquals(TimeFormatter.format(Host.TRACK_MS), text(R.id.time_total));
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(Host.TRACK_MS, seekBar.getMax());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		play(0);
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		idleFor(ProgressTicker.PERIOD_MILLIS);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		idleFor(ProgressTicker.PERIOD_MILLIS);

		click(R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void nextAndPreviousMoveThePlayerAndStopEndsIt()
	{
		play(0);
		click(R.id.next);
		idleFor(Host.PREPARE_MS);
		assertEquals("Evening call 41", service.getCurrentItem().getTitle());
		click(R.id.prev);
		idleFor(Host.PREPARE_MS);
		assertEquals("Morning song 41", service.getCurrentItem().getTitle());

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		play(2);
		click(R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		play(0);
		click(R.id.pause);
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
		Host.idle();
		assertEquals(300, service.getPosition());
		assertEquals(TimeFormatter.format(300), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatControlsAndSubmenusAreKeptAndApplied()
	{
		play(0);
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on,
			shadowOf(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_one,
			shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", null));
		final MenuBuilder options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		// the tracks are assets, so there is nothing to refresh
		assertNull(options.findItem(R.id.refresh));
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackSharesShowsAboutAndGoesUp()
	{
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		play(2);
		screen.getListView().setSelection(0);
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		assertEquals(2, screen.getListView().getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());

		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		final ResolveInfo mail = new ResolveInfo();
		mail.nonLocalizedLabel = "Mail";
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Share";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "org.example.mail";
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(send, mail);
		final MenuBuilder options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		final ShareActionProvider provider = (ShareActionProvider) options.findItem(R.id.share).getActionProvider();
		final SubMenu targets = new MenuBuilder(screen).addSubMenu("Share");
		provider.onPrepareSubMenu(targets);
		assertEquals("Mail", targets.getItem(0).getTitle().toString());
		targets.performIdentifierAction(0, 0);
		final Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals("org.example.mail", shared.getComponent().getPackageName());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

		menu(R.id.about);
		final Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.6.2", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

		menu(android.R.id.home);
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarmAndSharesATrack()
	{
		final Host.MediaStoreProvider mediaStore = Host.createMediaStore();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++)
		{
			contextMenu(i + 1, i);
			assertEquals(((AudioItem) screen.getListAdapter().getItem(i)).getTitle(), mediaStore.rows.get(
				RingtoneManager.getActualDefaultRingtoneUri(screen, types[i])).getAsString(MediaStore.MediaColumns.TITLE));
		}

		contextMenu(4, 1);
		final Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Evening call 41", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aRingtoneNeedsAPhoneAndEverySoundNeedsExternalStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		contextMenu(1, 0);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(3, 0);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndSurvivesARotationWithTheListPosition() throws Exception
	{
		contextMenu(6, 0);
		Host.waitFor(() -> screen.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrackInfo(ShadowDialog.getLatestDialog());

		// a short screen, so that the list scrolls
		RuntimeEnvironment.setQualifiers("h240dp");
		rotate();
		screen.getListView().setSelection(2);
		Host.idle();
		rotate();
		assertEquals(2, screen.getListView().getFirstVisiblePosition());
		assertTrue(screen.showingTrackInfo);
		// Android shows the open dialog again; Robolectric's showDialog keeps it apart from that restore
		screen.showDialog(2);
		assertTrackInfo(ShadowDialog.getLatestDialog());
	}

	private void rotate()
	{
		controller.recreate();
		screen = controller.get();
		Host.idle();
	}

	private static void assertTrackInfo(final Dialog dialog)
	{
		assertEquals("Morning song 41", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Azulão", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Songs 155441", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("A 1380 Hz tone, half a second long.",
			((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}
}
