/*
 * Tests the share provider's submenu. It must list every activity the package manager resolves for
 * a plain-text send intent, start the one the user picks, and move that pick to the top of the
 * menu the next time it is prepared. It must also write the pick to its history file. `target`
 * builds the fake resolve entries, and `read` lets the test poll that history file until the pick
 * appears in it.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {
	@Test
	public void listsTheShareTargetsStartsTheChosenOneAndPutsItFirst() throws Exception
	{
		final Activity000 activity = Host.startLauncher();
		final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Registered in the order Mail then Chat, which is the order the fresh menu shows.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, target("org.example.mail", "Mail"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, target("org.example.chat", "Chat"));
		final ShareActionProvider provider = new ShareActionProvider(activity);
		// a history of its own: the screens' models for share_history.xml live on from earlier tests
		provider.a("share_menu_test_history.xml");
		provider.a(share);
		final SubMenu menu = new MenuBuilder(activity).addSubMenu("Share");
		assertTrue(provider.hasSubMenu());
		provider.onPrepareSubMenu(menu);
		// With an empty history, the menu shows one item per resolved target in registration
		// order.
		assertEquals(2, menu.size());
		assertEquals("Mail", menu.getItem(0).getTitle().toString());
		assertEquals("Chat", menu.getItem(1).getTitle().toString());

		// Id 1 selects Chat, as the started intent's package confirms.
		menu.performIdentifierAction(1, 0);
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.example.chat", started.getComponent().getPackageName());
		assertEquals(Intent.ACTION_SEND, started.getAction());

		// Preparing again after the pick reorders the menu by history, putting Chat first.
		provider.onPrepareSubMenu(menu);
		assertEquals("Chat", menu.getItem(0).getTitle().toString());
		final File history = activity.getFileStreamPath("share_menu_test_history.xml");
		// Polls rather than reading once, because the history may be written after the menu
		// returns. The component string matches the package and activity name that `target`
		// builds.
		Host.waitFor(() -> history.exists() && read(history).contains("org.example.chat/org.example.chat.Share"));
	}

	/**
	 * Returns an empty string on a read error, so the polling condition is false and is simply
	 * tried again.
	 */
	private static String read(final File file)
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath()));
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/**
	 * A minimal resolve entry: `nonLocalizedLabel` supplies the menu title, and the activity name
	 * is the package plus ".Share", giving for example `org.example.chat.Share`.
	 */
	private static ResolveInfo target(final String packageName, final String label)
	{
		final ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		return info;
	}
}
