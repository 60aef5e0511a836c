package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/**
 * The screen tests' user: taps, clicks and picks menu items on a screen as a user would, runs the
 * services that this starts, and reads what the screen shows.
 */
final class ScreenDriver {
	private ScreenDriver()
	{
	}

	/** Lets the main looper's clock move on, running what falls due. */
	static void idleFor(final long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Taps the list's row and lets the player prepare the track. */
	static void play(final SherlockListActivity screen, final int row)
	{
		final ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		Host.runServices();
		idleFor(Host.PREPARE_MS);
	}

	static void click(final SherlockListActivity screen, final int id)
	{
		screen.findViewById(id).performClick();
		Host.runServices();
	}

	/** Picks the options menu item; whether the screen handled it. */
	static boolean menu(final SherlockListActivity screen, final int id)
	{
		final boolean handled = screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, "item"));
		Host.runServices();
		return handled;
	}

	/** Picks the item of the group in the context menu of the row; whether the screen handled it. */
	static boolean contextMenu(final SherlockListActivity screen, final int group, final int row)
	{
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		final boolean handled = screen.onContextItemSelected(item);
		Host.runServices();
		return handled;
	}

	/** Whether the context menu that a long press on the row opens has an item of the group. */
	static boolean offers(final SherlockListActivity screen, final int row, final int group)
	{
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		final ListView list = screen.getListView();
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
		return menu.findGroupIndex(group) >= 0;
	}

	static String title(final SherlockListActivity screen, final int row)
	{
		return ((AudioItem) screen.getListAdapter().getItem(row)).getTitle();
	}

	/** Download on the row's remote track brings its file into the cache, and Delete download removes it. */
	static void downloadAndDelete(final SherlockListActivity screen, final int row, final int download,
		final int delete) throws InterruptedException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AudioCacheService cache = Host.cacheService;
		final String uri = ((AudioItem) screen.getListAdapter().getItem(row)).getUri();
		assertTrue(offers(screen, row, download));
		contextMenu(screen, download, row);
		final File file = new File(cache.getFilePath(uri));
		Host.waitFor(() -> cache.getItem(uri) != null && cache.getItem(uri).getState() == CacheState.DOWNLOADED);
		assertTrue(file.length() > 0);
		assertTrue(offers(screen, row, delete));
		contextMenu(screen, delete, row);
		Host.waitFor(() -> !file.exists());
		assertTrue(offers(screen, row, download));
	}

	/** A downloaded track whose file is then deleted is no longer marked downloaded once the screen starts again. */
	static void aDownloadWhoseFileIsGoneIsUnmarked(final ActivityController<? extends SherlockListActivity> controller,
		final int row, final int download, final Runnable startAgain) throws InterruptedException
	{
		final AudioCacheService cache = Host.cacheService;
		final String uri = ((AudioItem) controller.get().getListAdapter().getItem(row)).getUri();
		contextMenu(controller.get(), download, row);
		Host.waitFor(() -> cache.getItem(uri) != null && cache.getItem(uri).isDownloaded());
		assertTrue(new File(cache.getFilePath(uri)).delete());
		startAgain.run();
		Host.runServices();
		Host.waitFor(() -> !cache.getItem(uri).isDownloaded());
	}

	/** Track info on the row's live stream shows the stream's status page; the screen's first track-info dialog. */
	static void showsTheStreamStatus(final SherlockListActivity screen, final int row, final int trackInfo)
		throws InterruptedException
	{
		contextMenu(screen, trackInfo, row);
		// the progress dialog shows while the status page is fetched: it has no shoutcast_text
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
			&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
			&& text(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).length() > 0);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(text(dialog.findViewById(R.id.title_text)).startsWith(title(screen, row)));
		final String status = text(dialog.findViewById(R.id.shoutcast_text));
		assertTrue(status, status.startsWith("The stream is online."));
		assertTrue(status, status.contains("Maximum listeners: 32"));
	}

	/** A line appended to the media server's M3U list shows as a new last row after the options menu's Refresh. */
	static void refreshShowsANewM3uLine(final SherlockListActivity screen) throws Exception
	{
		final Path m3u = Host.mediaServer().resolve("more.m3u");
		final byte[] original = Files.readAllBytes(m3u);
		final int rows = screen.getListAdapter().getCount();
		try
		{
			Files.write(m3u, "#EXTINF:1,More song 4\nhttp://127.0.0.1:8765/remote1.ogg\n".getBytes(), StandardOpenOption.APPEND);
			final MenuBuilder options = new MenuBuilder(screen);
			screen.onCreateOptionsMenu(options);
			screen.onOptionsItemSelected(options.findItem(R.id.refresh));
			Host.runServices();
			assertEquals(rows + 1, screen.getListAdapter().getCount());
			assertEquals("More song 4", title(screen, rows));
		}
		finally
		{
			Files.write(m3u, original);
		}
	}

	/** The options menu as the screen builds and prepares it. */
	static MenuBuilder optionsMenu(final SherlockListActivity screen)
	{
		final MenuBuilder options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		screen.onPrepareOptionsMenu(options);
		return options;
	}

	/** An app that takes plain text: Mail, of org.example.mail. */
	static ResolveInfo shareTarget()
	{
		final ResolveInfo mail = new ResolveInfo();
		mail.nonLocalizedLabel = "Mail";
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Share";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "org.example.mail";
		return mail;
	}

	/** Installs the share target and has the share provider of the screen's options menu fill a submenu. */
	static SubMenu shareMenu(final SherlockListActivity screen)
	{
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
			new Intent(Intent.ACTION_SEND).setType("text/plain"), shareTarget());
		final MenuBuilder options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		final ShareActionProvider provider = (ShareActionProvider) options.findItem(R.id.share).getActionProvider();
		final SubMenu targets = new MenuBuilder(screen).addSubMenu("Share");
		provider.onPrepareSubMenu(targets);
		return targets;
	}

	/** Puts the media store in place and mounts the external storage, as setting a sound needs. */
	static Host.MediaStoreProvider mountMediaStore()
	{
		final Host.MediaStoreProvider mediaStore = Host.createMediaStore();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return mediaStore;
	}

	static String text(final SherlockListActivity screen, final int id)
	{
		return text(screen.findViewById(id));
	}

	static String text(final View view)
	{
		return ((TextView) view).getText().toString();
	}

	static int visibility(final SherlockListActivity screen, final int id)
	{
		return screen.findViewById(id).getVisibility();
	}

	static boolean shown(final SherlockListActivity screen, final int id)
	{
		return visibility(screen, id) == View.VISIBLE;
	}
}
