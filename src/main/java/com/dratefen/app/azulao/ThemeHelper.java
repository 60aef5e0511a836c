package com.dratefen.app.azulao;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The theme of each screen (its place among the start screen's screens, which gives its title),
 * its action bar, and the menu items that every screen shares: up to the parent and About.
 */
final class ThemeHelper {
	/**
	 * The id of the About dialog that every screen builds in onCreateDialog.
	 */
	static final int DIALOG_ABOUT = 0;

	private ThemeHelper()
	{
	}

	/**
	 * The screen's index in the start screen's list, or -1 for a screen that it does not list.
	 */
	static int getThemeIndex(final Context context)
	{
		return Arrays.asList(Activity000.SCREENS).indexOf(context.getClass().getSimpleName());
	}

	/**
	 * The title of the screen at the index, or the app's name for an unknown index.
	 */
	static String getAppTitle(final Context context, final int themeIndex)
	{
		if (themeIndex < 0 || themeIndex >= Activity000.TITLES.length)
		{
			return context.getString(R.string.app_name);
		}
		return context.getString(Activity000.TITLES[themeIndex]);
	}

	static void setupActionBar(final ActionBar actionBar, final boolean useLogo, final boolean homeAsUp)
	{
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * Gives the activity the title of its theme and colours its action bar.
	 */
	static void applyTheme(final Activity activity, final ActionBar actionBar, final int themeIndex)
	{
		activity.setTitle(getAppTitle(activity, themeIndex));
		applyActionBarTheme(actionBar, themeIndex);
	}

	/**
	 * Colours the action bar, if the screen has one; every theme has the same colour.
	 */
	static void applyActionBarTheme(final ActionBar actionBar, final int themeIndex)
	{
		if (actionBar != null)
		{
			actionBar.setBackgroundDrawable(new ColorDrawable(
				actionBar.getThemedContext().getResources().getColor(R.color.action_bar_background)));
		}
	}

	/**
	 * The class name of the parent that the manifest declares for the activity, or null.
	 */
	static String getParentActivityName(final Activity activity)
	{
		try
		{
			final ActivityInfo info = activity.getPackageManager().getActivityInfo(
				activity.getComponentName(), PackageManager.GET_META_DATA);
			String parent = info.parentActivityName;
			if (parent == null && info.metaData != null)
			{
				parent = info.metaData.getString("android.support.PARENT_ACTIVITY");
			}
			if (parent != null && parent.startsWith("."))
			{
				parent = activity.getPackageName() + parent;
			}
			return parent;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Handles the items that every screen shares: home goes up to the parent activity, and About
	 * shows the About dialog. Returns false for any other item, and for home without a parent.
	 */
	static boolean handleOptionsItem(final Activity activity, final MenuItem item)
	{
		final int id = item.getItemId();
		if (id == android.R.id.home)
		{
			final String parent = getParentActivityName(activity);
			if (parent == null)
			{
				return false;
			}
			// ActivityLauncher takes the class name relative to the package.
			final String className = parent.substring(activity.getPackageName().length() + 1);
			ActivityLauncher.launch(activity, className, className);
			return true;
		}
		if (id == R.id.about)
		{
			activity.showDialog(DIALOG_ABOUT);
			return true;
		}
		return false;
	}
}
