/*
 * Tests pieces shared by the screens, one at a time. Up navigation through HomeUpHelper and
 * ThemeHelper is checked from a bare screen whose manifest entry names the launcher as its parent,
 * and from the launcher, which has no parent. The About dialog and its version text are checked,
 * as is ProgressTicker's blinking on the main looper clock and TimeFormatter's output.
 * PlaylistAdapter is checked for how it marks the current row and a downloaded remote track.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
	/** A screen as the manifest declares them: the launcher is its parent, About is its dialog 0. */
	public static final class Screen extends SherlockListActivity {
		@Override
		protected Dialog onCreateDialog(final int id)
		{
			return id == 0 ? AboutDialogFactory.createAboutDialog(this) : null;
		}
	}

	/**
	 * Registers an ActivityInfo whose parentActivityName is the launcher, so that up navigation
	 * from this screen has a target, and then creates and resumes the screen.
	 */
	private static Screen startScreen()
	{
		final Application app = RuntimeEnvironment.getApplication();
		final ActivityInfo info = new ActivityInfo();
		info.name = Screen.class.getName();
		info.packageName = app.getPackageName();
		info.parentActivityName = Activity000.class.getName();
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		return Robolectric.buildActivity(Screen.class).setup().get();
	}

	private static ActionMenuItem item(final int id)
	{
		// A stand-alone menu item; only its id matters to the handlers under test.
		return new ActionMenuItem(RuntimeEnvironment.getApplication(), 0, id, 0, 0, "item");
	}

	@Test
	public void upFromAScreenLeadsToTheLauncherWithClearTopAndTheLauncherHasNoUp() throws Exception
	{
		final Screen screen = startScreen();
		// The string argument is "none" in both calls here; the result differs only because this
		// screen has a parent and the launcher has none.
		assertTrue(new HomeUpHelper().shouldUseHomeAsUp(screen, "none"));
		assertTrue(ThemeHelper.handleOptionsItem(screen, item(android.R.id.home)));
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName(screen, Activity000.class), up.getComponent());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		final Activity000 launcher = Host.startLauncher();
		assertFalse(new HomeUpHelper().shouldUseHomeAsUp(launcher, "none"));
		assertFalse(ThemeHelper.handleOptionsItem(launcher, item(android.R.id.home)));
		assertNull(shadowOf(launcher).getNextStartedActivity());
		// A refresh item is not handled by ThemeHelper on the launcher either.
		assertFalse(ThemeHelper.handleOptionsItem(launcher, item(R.id.refresh)));
	}

	@Test
	public void aboutShowsTheDialogWithTheAppsVersion()
	{
		final Screen screen = startScreen();
		// Selecting the about item leads to dialog 0, which Screen builds with AboutDialogFactory.
		assertTrue(ThemeHelper.handleOptionsItem(screen, item(R.id.about)));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		final TextView version = dialog.findViewById(R.id.app_version);
		assertEquals("Version 4.6.2", version.getText().toString());
	}

	@Test
	public void tickerBlinksTheTimeWhilePausedAndStopsWhenPlaying()
	{
		final TextView time = new TextView(RuntimeEnvironment.getApplication());
		// flips the label as the screens' blink callbacks do
		final ProgressTicker ticker = new ProgressTicker(() -> time.setVisibility(
			time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE));
		// Each tick flips the label, so starting from VISIBLE the three periods give INVISIBLE,
		// VISIBLE, INVISIBLE.
		ticker.start();
		final int[] seen = new int[3];
		for (int i = 0; i < seen.length; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProgressTicker.PERIOD_MILLIS));
			seen[i] = time.getVisibility();
		}
		assertEquals(Arrays.toString(new int[] { View.INVISIBLE, View.VISIBLE, View.INVISIBLE }), Arrays.toString(seen));

		ticker.stop();
		time.setVisibility(View.VISIBLE);
		// 65,999 ms formats as 1:05, so the leftover 999 ms are dropped, not rounded up.
		time.setText(TimeFormatter.format(65_999));
		assertEquals("1:05", time.getText().toString());
		// After stop, three seconds pass without a flip, so the label stays visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void adapterMarksTheCurrentRowWithThePlayersStateAndADownloadedTrack() throws Exception
	{
		final AudioItem first = new AudioItem("track1.ogg", "One", "first", TrackType.ASSET, "", "", "");
		final AudioItem second = new AudioItem("track2.ogg", "Two", "second", TrackType.ASSET, "", "", "");
		final Playlist playlist = new Playlist("folder", "list", "owner", Arrays.asList(first, second), null);
		playlist.setCurrentIndex(1);
		playlist.setPlayerState(PlayerState.Paused);
		final PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), null,
			R.layout.audio_list_row_audio155418);
		// The adapter holds no rows until a playlist is set.
		assertEquals(0, adapter.getCount());
		adapter.setPlaylist(playlist);
		assertSame(second, adapter.getItem(1));

		final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		final View other = adapter.getView(0, null, parent);
		assertEquals("One", ((TextView) other.findViewById(R.id.title)).getText().toString());
		// Rows that are not current hide their state icon.
		assertEquals(View.GONE, other.findViewById(R.id.state).getVisibility());
		final ImageView current = adapter.getView(1, null, parent).findViewById(R.id.state);
		assertEquals(View.VISIBLE, current.getVisibility());
		// The current row's icon follows the playlist's player state: the pause icon while Paused,
		// the play icon once Playing.
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(current.getDrawable()).getCreatedFromResId());

		playlist.setPlayerState(PlayerState.Playing);
		final ImageView playing = adapter.getView(1, null, parent).findViewById(R.id.state);
		assertEquals(android.R.drawable.ic_media_play, shadowOf(playing.getDrawable()).getCreatedFromResId());

		final AudioItem remote = new AudioItem("http://127.0.0.1:8765/remote1.ogg", "Remote", "", TrackType.REMOTE, "", "", "");
		adapter.setPlaylist(new Playlist("folder", "list", "owner", Arrays.asList(first, remote), null));
		// The new playlist has no current index set, so the remote row shows no state until its
		// file is cached.
		assertEquals(View.GONE, adapter.getView(1, null, parent).findViewById(R.id.state).getVisibility());
		final File cached = new File(new AudioCacheMap().createFilePath(remote.getUri()));
		// The parent directories are created first, since createNewFile fails when they do not
		// exist.
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		final ImageView downloaded = adapter.getView(1, null, parent).findViewById(R.id.state);
		// Once a file exists at AudioCacheMap's path for the URI, the row shows the download-done
		// icon.
		assertEquals(View.VISIBLE, downloaded.getVisibility());
		assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(downloaded.getDrawable()).getCreatedFromResId());
	}
}
