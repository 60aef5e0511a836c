/*
 * Checks, under Robolectric, that the launcher screen shows one row for each entry in
 * Activity000.SCREENS, with a title built from that entry and an icon of its own. It also checks
 * that ActivityLauncher.launch starts a matching activity class with the clear-top flag and starts
 * nothing when the name matches no class.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void listsTheScreensWithTheirTitlesAndOwnIcons() throws Exception
	{
		final Activity000 launcher = Host.startLauncher();
		final ListView list = launcher.getListView();
		assertEquals(Activity000.SCREENS.length, list.getChildCount());
		final Set<Integer> colours = new HashSet<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			final TextView title = list.getChildAt(i).findViewById(R.id.title);
			// The title is "Audio " followed by the entry from its sixth character on, so an entry
			// Audio155417 must show as Audio 155417.
			assertEquals("Audio " + Activity000.SCREENS[i].substring(5), title.getText().toString());
			final ImageView icon = list.getChildAt(i).findViewById(R.id.icon);
			final Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
			// Only the top-left pixel is sampled, so icons count as distinct when that one pixel's
			// colour differs.
			colours.add(bitmap.getPixel(0, 0));
		}
		// A set as large as the screen count means no two rows' sampled pixels share a colour.
		assertEquals(Activity000.SCREENS.length, colours.size());
	}

	@Test
	public void launchStartsAnActivityClassWithClearTopAndNothingForAnUnknownName() throws Exception
	{
		final Activity000 launcher = Host.startLauncher();
		ActivityLauncher.launch(launcher, "Audio000000", "none");
		assertNull(shadowOf(launcher).getNextStartedActivity());

		ActivityLauncher.launch(launcher, "Activity000", "start");
		final Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Activity000.class.getName(), started.getComponent().getClassName());
		// The flags are masked so that any other flags on the intent do not affect the check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
