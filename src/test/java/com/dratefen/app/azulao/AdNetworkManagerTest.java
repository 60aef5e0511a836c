/*
 * Robolectric tests of how AdNetworkManager picks ad networks and steps through its fallback
 * slots, read through the manager's private static fields. One test checks the networks that a
 * screen's creation leaves behind. The other drives pickAdNetwork, loadFallbackNetwork and
 * resetFallbackIndex, and follows the static currentFallbackIndex that all three move.
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkManagerTest {
	/**
	 * Reads a private static field of AdNetworkManager by name. get(null) works only because the
	 * field is static, and a misspelt name throws NoSuchFieldException.
	 */
	private static Object managerField(final String name) throws Exception
	{
		final Field field = AdNetworkManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void aScreensCreationAttachesAnAdMobNetworkThatFallsBackToSlotOne() throws Exception
	{
		final Activity000 launcher = Host.startLauncher();
		final LinearLayout contentLayout = new LinearLayout(launcher);
		ActivityHooks.onCreate(launcher, contentLayout);

		final AdNetwork adMob = (AdNetwork) managerField("adMobNetwork");
		assertTrue(adMob instanceof AdMobNetwork);
		assertTrue(adMob.fallbackListener instanceof AdNetworkManager);
		// the stand-in has no ad, so it handed the layout on to the fallback chain, which chose AdMob at slot 1
		assertEquals(1, managerField("currentFallbackIndex"));
		// Creating a screen leaves no LeadBolt network.
		assertNull(managerField("leadBoltNetwork"));
	}

	@Test
	public void pickGivesAdMobAllDrawsAndTheFallbackIndexWalksPastTheSlotsUntilReset() throws Exception
	{
		final Activity000 launcher = Host.startLauncher();
		final LinearLayout view = new LinearLayout(launcher);
		final AdNetworkManager manager = new AdNetworkManager();
		final AdNetwork adMob = manager.pickAdNetwork();
		assertTrue(adMob instanceof AdMobNetwork);
		// All 200 draws return the same AdMob instance, and none of them moves the fallback index
		// off 0.
		for (int i = 0; i < 200; i++)
		{
			assertSame(adMob, manager.pickAdNetwork());
		}
		assertEquals(0, managerField("currentFallbackIndex"));

		// overlay is set to true first, so a load of the AdMob slot, which leaves it false, shows
		// which slot ran.
		adMob.overlay = true;
		manager.loadFallbackNetwork(launcher, view);
		assertFalse("slot 1 is AdMob", adMob.overlay);
		assertEquals(1, managerField("currentFallbackIndex"));
		adMob.overlay = true;
		// A null view leaves the index at 1, so a load without a layout does not use up a slot.
		manager.loadFallbackNetwork(launcher, null);
		assertEquals(1, managerField("currentFallbackIndex"));
		// Each further load raises the index by one, from 2 up to 11, past the last slot that
		// picks a network, and none of them loads AdMob.
		for (int i = 2; i <= 11; i++)
		{
			manager.loadFallbackNetwork(launcher, view);
			assertEquals(i, managerField("currentFallbackIndex"));
		}
		assertTrue("slots 2 to 9 choose nothing, LeadBolt at 5 is off", adMob.overlay);
		assertNull(managerField("leadBoltNetwork"));

		// After the reset the next load starts again at slot 1, which is AdMob, so overlay is
		// cleared and the index is 1.
		manager.resetFallbackIndex();
		manager.loadFallbackNetwork(launcher, view);
		assertFalse(adMob.overlay);
		assertEquals(1, managerField("currentFallbackIndex"));
		manager.loadFallbackNetwork(launcher, view);
		// pickAdNetwork puts the index back to 0, even after the extra load has moved it to 2.
		manager.pickAdNetwork();
		assertEquals(0, managerField("currentFallbackIndex"));
	}
}
