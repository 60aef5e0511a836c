/*
 * Starts the launcher screen through `Host` and prints its title followed by one line per list
 * row. Each line holds the row number, the title padded to 16 characters, and whether the row's
 * icon has a drawable, for example " 1. Track 1          icon: shown". Only rows that currently
 * exist as child views are printed.
 */
package com.dratefen.app.azulao;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app as the launcher intent would and prints what its
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception
	{
		final Activity000 launcher = Host.startLauncher();
		final StringBuilder out = new StringBuilder("\n== " + launcher.getTitle() + "\n");
		final ListView list = launcher.getListView();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			final TextView title = list.getChildAt(i).findViewById(R.id.title);
			final Drawable icon = ((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable();
			out.append(String.format("%2d. %-16s icon: %s%n", i + 1, title.getText(),
				icon == null ? "none" : "shown"));
		}
		System.out.println(out);
	}
}
