/*
 * Keeps one static field per ad network and forwards activity lifecycle events to each network
 * created so far. As a FallbackListener, it also searches for a further network to show an ad in.
 * onCreate, onResume and onPause walk the fields in the same fixed order and skip null ones.
 * Fallback state is the static fallbackIndex: resetFallbackIndex sets it to 0, and each
 * loadFallbackNetwork call advances it before scanning up to fallbackLimit. A network picked by
 * the scan gets this manager as its listener before showAd runs in the child view that matches the
 * network's view id.
 */
package com.dratefen.app.azulao;

import android.app.Activity;
import android.view.View;

/**
 * Has no instance state of its own. Every instance reads and writes the same static fallbackIndex,
 * so resetting through one instance restarts the cycle for all of them.
 */
public final class FallbackAdManager implements FallbackListener {
	
	// allows LeadBolt to be chosen as a fallback network
	private static final boolean leadBoltEnabled = false;
	private static final boolean debugEnabled = false;
	private static int slotC = -1;
	private static int slotD = -1;
	private static int slotE = -1;
	private static int slotF = -1;
	private static int slotG = -1;
	private static int slotH = -1;
	private static int slotI = 0;
	private static int slotJ = -1;
	private static int slotK = -1;
	private static int slotL = -1;
	private static int slotM = -1;
	private static int slotN = -1;
	private static int slotO = -1;
	private static int slotP = -1;
	private static int slotQ = -1;
	private static int slotR = -1;
	private static int slotS = -1;
	private static int slotT = -1;
	private static int slotU = -1;
	private static int slotV = -1;
	private static int slotW = -1;
	private static int slotX = -1;
	private static int slotY = -1;
	private static int slotZ = -1;
	
	private static int slotUpperA = -1;
	private static int slotUpperB = -1;
	
	private static int slotUpperC = -1;
	private static int slotUpperD = -1;
	private static int slotUpperE = -1;
	private static int slotUpperF = -1;
	
	private static boolean slotFlag = false;
	
	/**
	 * These fields are private, so only this class assigns them, and loadFallbackNetwork is the
	 * one place that does, creating leadBoltNetwork on first use. Until a field is assigned it
	 * stays null and every lifecycle method skips it.
	 */
	private static AdIQuityNetwork adIQuityNetwork;
	private static AdMobNetwork adMobNetwork;
	private static AdZerkNetwork adZerkNetwork;
	private static AirpushNetwork airpushNetwork;
	private static AmazonNetwork amazonNetwork;
	// used as sort of a no-op ad network
	private static AppLovinNetwork appLovinNetwork;
	private static DisabledAdNetwork disabledAdNetwork;
	private static DisabledAdNetworkAlt disabledAdNetworkAlt;
	private static FacebookNetwork facebookNetwork;
	private static JavascriptAdNetwork javascriptAdNetwork;
	private static LeadBoltNetwork leadBoltNetwork;
	private static MillennialMediaNetwork millennialMediaNetwork;
	private static MobPartnerNetwork mobPartnerNetwork;
	private static SamsungAdHubNetwork samsungAdHubNetwork;
	private static StartAppNetwork startAppNetwork;
	
	// index of the fallback network tried last
	private static int fallbackIndex;
	
	/**
	 * Highest fallback index that is tried.
	 */
	private static final int fallbackLimit = Math.max(leadBoltEnabled ? 1 : 0, 9);

	/**
	 * Calls onActivityCreate on each network created so far, in a fixed order. A network created after
	 * this runs does not get this onActivityCreate call.
	 */
	static void onCreate(final Activity activity)
	{
		// Networks are called one after another, so an exception thrown by one propagates out and
		// the networks later in the order get no onActivityCreate call.
		if (adMobNetwork != null)
		{
			adMobNetwork.onActivityCreate(activity);
		}
		if (facebookNetwork != null)
		{
			facebookNetwork.onActivityCreate(activity);
		}
		if (millennialMediaNetwork != null)
		{
			millennialMediaNetwork.onActivityCreate(activity);
		}
		if (mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onActivityCreate(activity);
		}
		if (adZerkNetwork != null)
		{
			adZerkNetwork.onActivityCreate(activity);
		}
		if (samsungAdHubNetwork != null)
		{
			samsungAdHubNetwork.onActivityCreate(activity);
		}
		if (leadBoltNetwork != null)
		{
			leadBoltNetwork.onActivityCreate(activity);
		}
		if (startAppNetwork != null)
		{
			startAppNetwork.onActivityCreate(activity);
		}
		if (amazonNetwork != null)
		{
			amazonNetwork.onActivityCreate(activity);
		}
		if (airpushNetwork != null)
		{
			airpushNetwork.onActivityCreate(activity);
		}
		if (appLovinNetwork != null)
		{
			appLovinNetwork.onActivityCreate(activity);
		}
		if (disabledAdNetwork != null)
		{
			disabledAdNetwork.onActivityCreate(activity);
		}
		if (adIQuityNetwork != null)
		{
			adIQuityNetwork.onActivityCreate(activity);
		}
		if (javascriptAdNetwork != null)
		{
			javascriptAdNetwork.onActivityCreate(activity);
		}
		if (disabledAdNetworkAlt != null)
		{
			disabledAdNetworkAlt.onActivityCreate(activity);
		}
	}

	// the networks have no work to do at this point
	static void checkNetworks()
	{
		if (adMobNetwork != null)
		{
			final AdMobNetwork network = adMobNetwork;
		}
		if (facebookNetwork != null)
		{
			final FacebookNetwork network = facebookNetwork;
		}
		if (millennialMediaNetwork != null)
		{
			final MillennialMediaNetwork network = millennialMediaNetwork;
		}
		if (mobPartnerNetwork != null)
		{
			final MobPartnerNetwork network = mobPartnerNetwork;
		}
		if (adZerkNetwork != null)
		{
			final AdZerkNetwork network = adZerkNetwork;
		}
		if (samsungAdHubNetwork != null)
		{
			final SamsungAdHubNetwork network = samsungAdHubNetwork;
		}
		if (leadBoltNetwork != null)
		{
			final LeadBoltNetwork network = leadBoltNetwork;
		}
		if (startAppNetwork != null)
		{
			final StartAppNetwork network = startAppNetwork;
		}
		if (amazonNetwork != null)
		{
			final AmazonNetwork network = amazonNetwork;
		}
		if (airpushNetwork != null)
		{
			final AirpushNetwork network = airpushNetwork;
		}
		if (appLovinNetwork != null)
		{
			final AppLovinNetwork network = appLovinNetwork;
		}
		if (disabledAdNetwork != null)
		{
			final DisabledAdNetwork network = disabledAdNetwork;
		}
		if (adIQuityNetwork != null)
		{
			final AdIQuityNetwork network = adIQuityNetwork;
		}
		if (javascriptAdNetwork != null)
		{
			final JavascriptAdNetwork network = javascriptAdNetwork;
		}
		if (disabledAdNetworkAlt != null)
		{
			final DisabledAdNetworkAlt network = disabledAdNetworkAlt;
		}
	}

	/**
	 * Calls onActivityResume on each non-null network, in the same order as onCreate and onPause.
	 */
	static void onResume(final Activity activity)
	{
		if (adMobNetwork != null)
		{
			adMobNetwork.onActivityResume(activity);
		}
		if (facebookNetwork != null)
		{
			facebookNetwork.onActivityResume(activity);
		}
		if (millennialMediaNetwork != null)
		{
			millennialMediaNetwork.onActivityResume(activity);
		}
		if (mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onActivityResume(activity);
		}
		if (adZerkNetwork != null)
		{
			adZerkNetwork.onActivityResume(activity);
		}
		if (samsungAdHubNetwork != null)
		{
			samsungAdHubNetwork.onActivityResume(activity);
		}
		if (leadBoltNetwork != null)
		{
			leadBoltNetwork.onActivityResume(activity);
		}
		if (startAppNetwork != null)
		{
			startAppNetwork.onActivityResume(activity);
		}
		if (amazonNetwork != null)
		{
			amazonNetwork.onActivityResume(activity);
		}
		if (airpushNetwork != null)
		{
			airpushNetwork.onActivityResume(activity);
		}
		if (appLovinNetwork != null)
		{
			appLovinNetwork.onActivityResume(activity);
		}
		if (disabledAdNetwork != null)
		{
			disabledAdNetwork.onActivityResume(activity);
		}
		if (adIQuityNetwork != null)
		{
			adIQuityNetwork.onActivityResume(activity);
		}
		if (javascriptAdNetwork != null)
		{
			javascriptAdNetwork.onActivityResume(activity);
		}
		if (disabledAdNetworkAlt != null)
		{
			disabledAdNetworkAlt.onActivityResume(activity);
		}
	}

	// the networks have no work to do at this point
	static void checkNetworksAgain()
	{
		if (adMobNetwork != null)
		{
			final AdMobNetwork network = adMobNetwork;
		}
		if (facebookNetwork != null)
		{
			final FacebookNetwork network = facebookNetwork;
		}
		if (millennialMediaNetwork != null)
		{
			final MillennialMediaNetwork network = millennialMediaNetwork;
		}
		if (mobPartnerNetwork != null)
		{
			final MobPartnerNetwork network = mobPartnerNetwork;
		}
		if (adZerkNetwork != null)
		{
			final AdZerkNetwork network = adZerkNetwork;
		}
		if (samsungAdHubNetwork != null)
		{
			final SamsungAdHubNetwork network = samsungAdHubNetwork;
		}
		if (leadBoltNetwork != null)
		{
			final LeadBoltNetwork network = leadBoltNetwork;
		}
		if (startAppNetwork != null)
		{
			final StartAppNetwork network = startAppNetwork;
		}
		if (amazonNetwork != null)
		{
			final AmazonNetwork network = amazonNetwork;
		}
		if (airpushNetwork != null)
		{
			final AirpushNetwork network = airpushNetwork;
		}
		if (appLovinNetwork != null)
		{
			final AppLovinNetwork network = appLovinNetwork;
		}
		if (disabledAdNetwork != null)
		{
			final DisabledAdNetwork network = disabledAdNetwork;
		}
		if (adIQuityNetwork != null)
		{
			final AdIQuityNetwork network = adIQuityNetwork;
		}
		if (javascriptAdNetwork != null)
		{
			final JavascriptAdNetwork network = javascriptAdNetwork;
		}
		if (disabledAdNetworkAlt != null)
		{
			final DisabledAdNetworkAlt network = disabledAdNetworkAlt;
		}
	}

	/**
	 * Pause events use the same fixed order. A network added to onCreate and onResume but left out
	 * here would never be told that its activity paused.
	 */
	static void onPause(final Activity activity)
	{
		if (adMobNetwork != null)
		{
			adMobNetwork.onActivityPause(activity);
		}
		if (facebookNetwork != null)
		{
			facebookNetwork.onActivityPause(activity);
		}
		if (millennialMediaNetwork != null)
		{
			millennialMediaNetwork.onActivityPause(activity);
		}
		if (mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onActivityPause(activity);
		}
		if (adZerkNetwork != null)
		{
			adZerkNetwork.onActivityPause(activity);
		}
		if (samsungAdHubNetwork != null)
		{
			samsungAdHubNetwork.onActivityPause(activity);
		}
		if (leadBoltNetwork != null)
		{
			leadBoltNetwork.onActivityPause(activity);
		}
		if (startAppNetwork != null)
		{
			startAppNetwork.onActivityPause(activity);
		}
		if (amazonNetwork != null)
		{
			amazonNetwork.onActivityPause(activity);
		}
		if (airpushNetwork != null)
		{
			airpushNetwork.onActivityPause(activity);
		}
		if (appLovinNetwork != null)
		{
			appLovinNetwork.onActivityPause(activity);
		}
		if (disabledAdNetwork != null)
		{
			disabledAdNetwork.onActivityPause(activity);
		}
		if (adIQuityNetwork != null)
		{
			adIQuityNetwork.onActivityPause(activity);
		}
		if (javascriptAdNetwork != null)
		{
			javascriptAdNetwork.onActivityPause(activity);
		}
		if (disabledAdNetworkAlt != null)
		{
			disabledAdNetworkAlt.onActivityPause(activity);
		}
	}

	static void reset()
	{
		
	}

	/**
	 * Resets fallbackIndex, so the fallback cycle starts over.
	 */
	@Override
	public final void resetFallbackIndex()
	{
		// With the index at 0, the next loadFallbackNetwork call starts its scan at 1.
		fallbackIndex = 0;
	}
	
	/**
	 * Looks for the next fallback network after the current index
	 * and, if one is found, shows its ad in the matching child
	 * view of the given parent view.
	 */
	@Override
	public final void loadFallbackNetwork(final Activity activity, 
		final View parentView)
	{
		// A null parent view makes the whole call a no-op, so fallbackIndex does not move.
		if (parentView != null)
		{
			// The index is advanced before the scan, so each call moves on by at least one even
			// when nothing is found. After a reset, the first call scans from 1 and the second
			// from 2. Once the index passes fallbackLimit, the loop body never runs again until
			// resetFallbackIndex is called.
			int nextFallbackNetwork = fallbackIndex + 1;
			fallbackIndex = nextFallbackNetwork;
			// Stays null unless the scan matches, and in that case the null checks below skip
			// every remaining step.
			AdNetwork nextAdNetwork = null;
			// fallbackLimit is 9 whether or not LeadBolt is enabled, since it is either max(1, 9)
			// or max(0, 9).
			for (; nextFallbackNetwork <= fallbackLimit;
				nextFallbackNetwork++)
			{
				// On a match the index is recorded in fallbackIndex, so the next call resumes
				// after it, and the loop stops at the first match.
				if (leadBoltEnabled && (nextFallbackNetwork == -1))
				{
					fallbackIndex = nextFallbackNetwork;
					if (leadBoltNetwork == null)
					{
						// Kept in the static field, so onCreate, onResume and onPause reach this
						// network from then on.
						leadBoltNetwork = new LeadBoltNetwork();
					}
					nextAdNetwork = leadBoltNetwork;
					break;
				}
			}
			if (nextAdNetwork != null)
			{
				// The listener and overlay flag are set before showAd runs, so they are in place
				// while the ad is being shown.
				nextAdNetwork.fallbackListener = this;
				nextAdNetwork.overlay = false;
			}
			// The view id comes from the chosen network. When ViewFinder finds no view with that
			// id under parentView, nothing is shown, but fallbackIndex has already advanced.
			if (nextAdNetwork != null)
			{
				View fallbackView = ViewFinder.findView(parentView, 
					nextAdNetwork.getViewId());
				if (fallbackView != null)
				{
					// The boolean returned by showAd is not used here.
					nextAdNetwork.showAd(activity, fallbackView);
				}
			}
		}
	}
}
