package com.dratefen.app.azulao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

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
