package com.dratefen.app.azulao;

import android.app.Activity;
import android.view.View;

/**
 * Forwards activity lifecycle calls to whichever networks exist and, as the fallback listener,
 * picks the next network after the current index.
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
	 * Networks are held in static fields, so one instance per type is shared by every activity.
	 * Each field stays null until something creates it.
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
	 * Calls onCreate on each network created so far, in a fixed order. A network created after
	 * this runs does not get this onCreate call.
	 */
	static void onCreate(final Activity activity)
	{
		if (adMobNetwork != null)
		{
			adMobNetwork.onCreate(activity);
		}
		if (facebookNetwork != null)
		{
			facebookNetwork.onCreate(activity);
		}
		if (millennialMediaNetwork != null)
		{
			millennialMediaNetwork.onCreate(activity);
		}
		if (mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onCreate(activity);
		}
		if (adZerkNetwork != null)
		{
			adZerkNetwork.onCreate(activity);
		}
		if (samsungAdHubNetwork != null)
		{
			samsungAdHubNetwork.onCreate(activity);
		}
		if (leadBoltNetwork != null)
		{
			leadBoltNetwork.onCreate(activity);
		}
		if (startAppNetwork != null)
		{
			startAppNetwork.onCreate(activity);
		}
		if (amazonNetwork != null)
		{
			amazonNetwork.onCreate(activity);
		}
		if (airpushNetwork != null)
		{
			airpushNetwork.onCreate(activity);
		}
		if (appLovinNetwork != null)
		{
			appLovinNetwork.onCreate(activity);
		}
		if (disabledAdNetwork != null)
		{
			disabledAdNetwork.onCreate(activity);
		}
		if (adIQuityNetwork != null)
		{
			adIQuityNetwork.onCreate(activity);
		}
		if (javascriptAdNetwork != null)
		{
			javascriptAdNetwork.onCreate(activity);
		}
		if (disabledAdNetworkAlt != null)
		{
			disabledAdNetworkAlt.onCreate(activity);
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
	 * Same order and null rule as onCreate. Only networks that already exist are resumed.
	 */
	static void onResume(final Activity activity)
	{
		if (adMobNetwork != null)
		{
			adMobNetwork.onResume(activity);
		}
		if (facebookNetwork != null)
		{
			facebookNetwork.onResume(activity);
		}
		if (millennialMediaNetwork != null)
		{
			millennialMediaNetwork.onResume(activity);
		}
		if (mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onResume(activity);
		}
		if (adZerkNetwork != null)
		{
			adZerkNetwork.onResume(activity);
		}
		if (samsungAdHubNetwork != null)
		{
			samsungAdHubNetwork.onResume(activity);
		}
		if (leadBoltNetwork != null)
		{
			leadBoltNetwork.onResume(activity);
		}
		if (startAppNetwork != null)
		{
			startAppNetwork.onResume(activity);
		}
		if (amazonNetwork != null)
		{
			amazonNetwork.onResume(activity);
		}
		if (airpushNetwork != null)
		{
			airpushNetwork.onResume(activity);
		}
		if (appLovinNetwork != null)
		{
			appLovinNetwork.onResume(activity);
		}
		if (disabledAdNetwork != null)
		{
			disabledAdNetwork.onResume(activity);
		}
		if (adIQuityNetwork != null)
		{
			adIQuityNetwork.onResume(activity);
		}
		if (javascriptAdNetwork != null)
		{
			javascriptAdNetwork.onResume(activity);
		}
		if (disabledAdNetworkAlt != null)
		{
			disabledAdNetworkAlt.onResume(activity);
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
	 * Same order and null rule as onCreate. Networks created since the last pause are included.
	 */
	static void onPause(final Activity activity)
	{
		if (adMobNetwork != null)
		{
			adMobNetwork.onPause(activity);
		}
		if (facebookNetwork != null)
		{
			facebookNetwork.onPause(activity);
		}
		if (millennialMediaNetwork != null)
		{
			millennialMediaNetwork.onPause(activity);
		}
		if (mobPartnerNetwork != null)
		{
			mobPartnerNetwork.onPause(activity);
		}
		if (adZerkNetwork != null)
		{
			adZerkNetwork.onPause(activity);
		}
		if (samsungAdHubNetwork != null)
		{
			samsungAdHubNetwork.onPause(activity);
		}
		if (leadBoltNetwork != null)
		{
			leadBoltNetwork.onPause(activity);
		}
		if (startAppNetwork != null)
		{
			startAppNetwork.onPause(activity);
		}
		if (amazonNetwork != null)
		{
			amazonNetwork.onPause(activity);
		}
		if (airpushNetwork != null)
		{
			airpushNetwork.onPause(activity);
		}
		if (appLovinNetwork != null)
		{
			appLovinNetwork.onPause(activity);
		}
		if (disabledAdNetwork != null)
		{
			disabledAdNetwork.onPause(activity);
		}
		if (adIQuityNetwork != null)
		{
			adIQuityNetwork.onPause(activity);
		}
		if (javascriptAdNetwork != null)
		{
			javascriptAdNetwork.onPause(activity);
		}
		if (disabledAdNetworkAlt != null)
		{
			disabledAdNetworkAlt.onPause(activity);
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
		final String message = "resetting mCurrentFallbackIndex from "
			+ fallbackIndex + " to 0";
		// After this, the next loadFallbackNetwork call begins its search at index 1.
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
		// A null parent view leaves fallbackIndex unchanged and shows nothing.
		if (parentView != null)
		{
			final String indexMessage = "getNextFallbackNetwork - mCurrentFallbackIndex is: "
				+ fallbackIndex;
			final String startMessage = "getNextFallbackNetwork starting from: " + (fallbackIndex + 1);
			// The index moves forward before the search, so every call advances at least one step
			// even when nothing is chosen. For example, starting from 0 the search covers 1 to 9
			// and fallbackIndex becomes 1.
			int nextFallbackNetwork = fallbackIndex + 1;
			fallbackIndex = nextFallbackNetwork;
			AdNetwork nextAdNetwork = null;
			// The loop ends early only when a network is chosen. Otherwise nextAdNetwork stays
			// null and no ad is shown.
			for (; nextFallbackNetwork <= fallbackLimit;
				nextFallbackNetwork++)
			{
				if (leadBoltEnabled && (nextFallbackNetwork == -1))
				{
					fallbackIndex = nextFallbackNetwork;
					// The instance is created the first time it is picked and reused afterwards.
					if (leadBoltNetwork == null)
					{
						leadBoltNetwork = new LeadBoltNetwork();
					}
					nextAdNetwork = leadBoltNetwork;
					final String choiceMessage = "chose LeadBolt, index: " + nextFallbackNetwork;
					break;
				}
			}
			if (nextAdNetwork != null)
			{
				// The listener and active flag are set before showAd runs, so they are in place
				// while the ad is being shown.
				nextAdNetwork.fallbackListener = this;
				nextAdNetwork.fallbackActive = true;
			}
			if (nextAdNetwork != null)
			{
				// The ad goes into the parent's child with the network's view id. If the parent
				// has no such child, nothing is shown.
				View fallbackView = ViewFinder.find(parentView, 
					nextAdNetwork.getViewId());
				if (fallbackView != null)
				{
					nextAdNetwork.showAd(activity, fallbackView);
				}
			}
		}
	}
}
