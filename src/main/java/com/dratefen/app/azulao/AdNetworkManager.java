/*
 * Chooses which ad network serves an ad and steps through a numbered fallback order, keeping every
 * network object and all selection state in static fields shared by all instances. pickAdNetwork
 * draws a random number against cumulative percentage cut-offs. When it returns a network, it
 * points that network's fallbackListener back at this manager and restarts the fallback index. A
 * network holding this manager can then call loadFallbackNetwork through FallbackListener, which
 * advances the index and shows the next enabled slot up to maxFallbackIndex. The notify methods
 * forward activity lifecycle events to whichever network objects exist, and resetCutOffs
 * re-enables AdMob selection.
 */
package com.dratefen.app.azulao;

import android.app.Activity;
import android.view.View;

import java.util.Random;

public final class AdNetworkManager implements FallbackListener {

    /**
     * Of these, only adMobNetwork and leadBoltNetwork are created in this class, lazily by their
     * getters; the notify methods skip any that are still null.
     */
    private static AdMobNetwork adMobNetwork;
    private static FacebookNetwork facebookNetwork;
    private static MillennialMediaNetwork millennialMediaNetwork;
    private static MobPartnerNetwork mobPartnerNetwork;
    private static AirpushNetwork airpushNetwork;
    private static AdZerkNetwork adZerkNetwork;
    private static SamsungAdHubNetwork samsungAdHubNetwork;
    private static LeadBoltNetwork leadBoltNetwork;
    private static StartAppNetwork startAppNetwork;
    private static AppLovinNetwork appLovinNetwork;
    private static DisabledAdNetwork disabledAdNetwork;
    private static JavascriptAdNetwork javascriptAdNetwork;
    private static AdIQuityNetwork adIQuityNetwork;
    private static DisabledAdNetworkAlt disabledAdNetworkAlt;
    private static AmazonNetwork amazonNetwork;
    /**
     * Current position in the fallback order, where 0 means no fallback has been tried yet, slot 1
     * is AdMob and slot 5 is LeadBolt; being static, it is shared by every manager instance.
     */
    private static int currentFallbackIndex = 0;
    /**
     * When true, AdMob is left out of picking and fallback alike and countEnabledNetworks stops
     * counting it; resetCutOffs sets it back to false.
     */
    private static boolean useDefaultPercentages = false;
    /**
     * Compile-time false, so the LeadBolt branches in counting, picking and fallback never run and
     * AdMob is the only network that can be chosen.
     */
    private static final boolean useLeadBoltFallback = false;
    /**
     * Constant true, so pickAdNetwork always takes the random cut-off path.
     */
    private static final boolean randomSelection = true;
    /**
     * -1 means not set yet; pickAdNetwork overwrites adMobPercentage and leadBoltPercentage with
     * an even split whenever the enabled ones do not add up to 100.
     */
    private static int adMobPercentage = -1;
    private static int facebookPercentage = -1;
    private static int millennialMediaPercentage = -1;
    private static int mobPartnerPercentage = -1;
    private static int adZerkPercentage = -1;
    private static int javascriptPercentage = -1;
    private static int staticAdPercentage = -1;
    private static int leadBoltPercentage = -1;
    private static int adIQuityPercentage = -1;
    private static int amazonPercentage = -1;
    private static int samsungAdHubPercentage = -1;
    private static int appLovinPercentage = -1;
    private static int startAppPercentage = -1;
    private static int airpushPercentage = -1;
    private static int airpush360Percentage = -1;
    /**
     * Cut-offs are cumulative upper bounds on a 0 to 99 draw: a network wins when the draw is
     * below its cut-off and was not caught by an earlier one; -1 means not computed.
     */
    private static int adMobCutOff = -1;
    private static int facebookCutOff = -1;
    private static int millennialMediaCutOff = -1;
    private static int mobPartnerCutOff = -1;
    private static int adZerkCutOff = -1;
    private static int javascriptCutOff = -1;
    private static int leadBoltCutOff = -1;
    private static int adIQuityCutOff = -1;
    private static int amazonCutOff = -1;
    private static int samsungAdHubCutOff = -1;
    private static int appLovinCutOff = -1;
    private static int startAppCutOff = -1;
    private static int airpushCutOff = -1;
    private static int airpush360CutOff = -1;
    private static int staticAdCutOff = -1;
    /**
     * While false, pickAdNetwork rebuilds the cut-offs from the percentages on each call;
     * resetCutOffs clears it.
     */
    private static boolean percentagesReady = false;

    /**
     * Forwards onActivityCreate to each network object that exists, in a fixed order; a network
     * created after this call never receives the event.
     */
    static void notifyCreate(final Activity activity) {
        if (null != adMobNetwork) {
            adMobNetwork.onActivityCreate(activity);
        }
        if (null != facebookNetwork) {
            facebookNetwork.onActivityCreate(activity);
        }
        if (null != millennialMediaNetwork) {
            millennialMediaNetwork.onActivityCreate(activity);
        }
        if (null != mobPartnerNetwork) {
            mobPartnerNetwork.onActivityCreate(activity);
        }
        if (null != adZerkNetwork) {
            adZerkNetwork.onActivityCreate(activity);
        }
        if (null != samsungAdHubNetwork) {
            samsungAdHubNetwork.onActivityCreate(activity);
        }
        if (null != leadBoltNetwork) {
            leadBoltNetwork.onActivityCreate(activity);
        }
        if (null != startAppNetwork) {
            startAppNetwork.onActivityCreate(activity);
        }
        if (null != amazonNetwork) {
            amazonNetwork.onActivityCreate(activity);
        }
        if (null != airpushNetwork) {
            airpushNetwork.onActivityCreate(activity);
        }
        if (null != appLovinNetwork) {
            appLovinNetwork.onActivityCreate(activity);
        }
        if (null != disabledAdNetwork) {
            disabledAdNetwork.onActivityCreate(activity);
        }
        if (null != adIQuityNetwork) {
            adIQuityNetwork.onActivityCreate(activity);
        }
        if (null != javascriptAdNetwork) {
            javascriptAdNetwork.onActivityCreate(activity);
        }
        if (null != disabledAdNetworkAlt) {
            disabledAdNetworkAlt.onActivityCreate(activity);
        }
    }

    /**
     * Clears the cut-offs and percentagesReady only when default percentages were in use, so the
     * next pickAdNetwork recomputes them with AdMob included again. If the flag is already false,
     * the cut-offs are left as they were, and in every case AdMob ends up enabled.
     */
    static void resetCutOffs() {
        if (useDefaultPercentages) {
            percentagesReady = false;
            adMobCutOff = -1;
            facebookCutOff = -1;
            millennialMediaCutOff = -1;
            mobPartnerCutOff = -1;
            adZerkCutOff = -1;
            javascriptCutOff = -1;
            leadBoltCutOff = -1;
            adIQuityCutOff = -1;
            amazonCutOff = -1;
            samsungAdHubCutOff = -1;
            appLovinCutOff = -1;
            startAppCutOff = -1;
            airpushCutOff = -1;
            airpush360CutOff = -1;
            staticAdCutOff = -1;
        }
        useDefaultPercentages = false;
    }

    /**
     * Same null-checked forwarding and order as notifyCreate, for the resume event.
     */
    static void notifyResume(final Activity activity) {
        if (null != adMobNetwork) {
            adMobNetwork.onActivityResume(activity);
        }
        if (null != facebookNetwork) {
            facebookNetwork.onActivityResume(activity);
        }
        if (null != millennialMediaNetwork) {
            millennialMediaNetwork.onActivityResume(activity);
        }
        if (null != mobPartnerNetwork) {
            mobPartnerNetwork.onActivityResume(activity);
        }
        if (null != adZerkNetwork) {
            adZerkNetwork.onActivityResume(activity);
        }
        if (null != samsungAdHubNetwork) {
            samsungAdHubNetwork.onActivityResume(activity);
        }
        if (null != leadBoltNetwork) {
            leadBoltNetwork.onActivityResume(activity);
        }
        if (null != startAppNetwork) {
            startAppNetwork.onActivityResume(activity);
        }
        if (null != amazonNetwork) {
            amazonNetwork.onActivityResume(activity);
        }
        if (null != airpushNetwork) {
            airpushNetwork.onActivityResume(activity);
        }
        if (null != appLovinNetwork) {
            appLovinNetwork.onActivityResume(activity);
        }
        if (null != disabledAdNetwork) {
            disabledAdNetwork.onActivityResume(activity);
        }
        if (null != adIQuityNetwork) {
            adIQuityNetwork.onActivityResume(activity);
        }
        if (null != javascriptAdNetwork) {
            javascriptAdNetwork.onActivityResume(activity);
        }
        if (null != disabledAdNetworkAlt) {
            disabledAdNetworkAlt.onActivityResume(activity);
        }
    }

    /**
     * Same null-checked forwarding and order as notifyCreate, for the destroy event.
     */
    static void notifyDestroy(final Activity activity) {
        if (null != adMobNetwork) {
            adMobNetwork.onActivityDestroy(activity);
        }
        if (null != facebookNetwork) {
            facebookNetwork.onActivityDestroy(activity);
        }
        if (null != millennialMediaNetwork) {
            millennialMediaNetwork.onActivityDestroy(activity);
        }
        if (null != mobPartnerNetwork) {
            mobPartnerNetwork.onActivityDestroy(activity);
        }
        if (null != adZerkNetwork) {
            adZerkNetwork.onActivityDestroy(activity);
        }
        if (null != samsungAdHubNetwork) {
            samsungAdHubNetwork.onActivityDestroy(activity);
        }
        if (null != leadBoltNetwork) {
            leadBoltNetwork.onActivityDestroy(activity);
        }
        if (null != startAppNetwork) {
            startAppNetwork.onActivityDestroy(activity);
        }
        if (null != amazonNetwork) {
            amazonNetwork.onActivityDestroy(activity);
        }
        if (null != airpushNetwork) {
            airpushNetwork.onActivityDestroy(activity);
        }
        if (null != appLovinNetwork) {
            appLovinNetwork.onActivityDestroy(activity);
        }
        if (null != disabledAdNetwork) {
            disabledAdNetwork.onActivityDestroy(activity);
        }
        if (null != adIQuityNetwork) {
            adIQuityNetwork.onActivityDestroy(activity);
        }
        if (null != javascriptAdNetwork) {
            javascriptAdNetwork.onActivityDestroy(activity);
        }
        if (null != disabledAdNetworkAlt) {
            disabledAdNetworkAlt.onActivityDestroy(activity);
        }
    }

    static void checkAdMobNetworks() {
        if (null != adMobNetwork) {
            final AdMobNetwork adMobNetworkLocal = adMobNetwork;
        }
        if (null != facebookNetwork) {
            final FacebookNetwork facebookNetworkLocal = facebookNetwork;
        }
        if (null != millennialMediaNetwork) {
            final MillennialMediaNetwork millennialMediaNetworkLocal = millennialMediaNetwork;
        }
        if (null != mobPartnerNetwork) {
            final MobPartnerNetwork mobPartnerNetworkLocal = mobPartnerNetwork;
        }
        if (null != adZerkNetwork) {
            final AdZerkNetwork adZerkNetworkLocal = adZerkNetwork;
        }
        if (null != samsungAdHubNetwork) {
            final SamsungAdHubNetwork samsungAdHubNetworkLocal = samsungAdHubNetwork;
        }
        if (null != leadBoltNetwork) {
            final LeadBoltNetwork leadBoltNetworkLocal = leadBoltNetwork;
        }
        if (null != startAppNetwork) {
            final StartAppNetwork startAppNetworkLocal = startAppNetwork;
        }
        if (null != amazonNetwork) {
            final AmazonNetwork amazonNetworkLocal = amazonNetwork;
        }
        if (null != airpushNetwork) {
            final AirpushNetwork airpushNetworkLocal = airpushNetwork;
        }
        if (null != appLovinNetwork) {
            final AppLovinNetwork appLovinNetworkLocal = appLovinNetwork;
        }
        if (null != disabledAdNetwork) {
            final DisabledAdNetwork disabledAdNetworkLocal = disabledAdNetwork;
        }
        if (null != adIQuityNetwork) {
            final AdIQuityNetwork adIQuityNetworkLocal = adIQuityNetwork;
        }
        if (null != javascriptAdNetwork) {
            final JavascriptAdNetwork javascriptAdNetworkLocal = javascriptAdNetwork;
        }
        if (null != disabledAdNetworkAlt) {
            final DisabledAdNetworkAlt disabledAdNetworkAltLocal = disabledAdNetworkAlt;
        }
    }

    static void checkFacebookNetworks() {
        if (null != adMobNetwork) {
            final AdMobNetwork adMobNetworkLocal = adMobNetwork;
        }
        if (null != facebookNetwork) {
            final FacebookNetwork facebookNetworkLocal = facebookNetwork;
        }
        if (null != millennialMediaNetwork) {
            final MillennialMediaNetwork millennialMediaNetworkLocal = millennialMediaNetwork;
        }
        if (null != mobPartnerNetwork) {
            final MobPartnerNetwork mobPartnerNetworkLocal = mobPartnerNetwork;
        }
        if (null != adZerkNetwork) {
            final AdZerkNetwork adZerkNetworkLocal = adZerkNetwork;
        }
        if (null != samsungAdHubNetwork) {
            final SamsungAdHubNetwork samsungAdHubNetworkLocal = samsungAdHubNetwork;
        }
        if (null != leadBoltNetwork) {
            final LeadBoltNetwork leadBoltNetworkLocal = leadBoltNetwork;
        }
        if (null != startAppNetwork) {
            final StartAppNetwork startAppNetworkLocal = startAppNetwork;
        }
        if (null != amazonNetwork) {
            final AmazonNetwork amazonNetworkLocal = amazonNetwork;
        }
        if (null != airpushNetwork) {
            final AirpushNetwork airpushNetworkLocal = airpushNetwork;
        }
        if (null != appLovinNetwork) {
            final AppLovinNetwork appLovinNetworkLocal = appLovinNetwork;
        }
        if (null != disabledAdNetwork) {
            final DisabledAdNetwork disabledAdNetworkLocal = disabledAdNetwork;
        }
        if (null != adIQuityNetwork) {
            final AdIQuityNetwork adIQuityNetworkLocal = adIQuityNetwork;
        }
        if (null != javascriptAdNetwork) {
            final JavascriptAdNetwork javascriptAdNetworkLocal = javascriptAdNetwork;
        }
        if (null != disabledAdNetworkAlt) {
            final DisabledAdNetworkAlt disabledAdNetworkAltLocal = disabledAdNetworkAlt;
        }
    }

    static void warmUp() {
    }

    /**
     * Counts AdMob unless default percentages are in use, plus LeadBolt when its constant flag is
     * set; with the current constants the result is 1, or 0 once useDefaultPercentages is true.
     */
    private static int countEnabledNetworks() {
        int enabledNetworks = 0;
        if (!useDefaultPercentages) {
            ++enabledNetworks;
        }
        if (useLeadBoltFallback) {
            ++enabledNetworks;
        }
        return enabledNetworks;
    }

    /**
     * Evaluated once at class load, after the flag fields above are initialised.
     * countEnabledNetworks returns 1 then, so the bound is max(1, 9) = 9 and stays 9 even if
     * useDefaultPercentages changes later.
     */
    private static final int maxFallbackIndex = Math.max(countEnabledNetworks(), 9);

    /**
     * Creates the AdMob network on first use and returns that same instance afterwards, so picking
     * and fallback share one object.
     */
    private static AdNetwork getAdMobNetwork() {
        if (null == adMobNetwork) {
            adMobNetwork = new AdMobNetwork();
        }
        return adMobNetwork;
    }

    private static AdNetwork getLeadBoltNetwork() {
        if (null == leadBoltNetwork) {
            leadBoltNetwork = new LeadBoltNetwork();
        }
        return leadBoltNetwork;
    }

    /**
     * Puts the fallback sequence back at its start, so the next loadFallbackNetwork probes slot 1
     * again.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    /**
     * Does nothing without a view; otherwise it scans upward from the next slot for the first
     * enabled network, links it back to this manager and shows it in the child view it names.
     */
    @Override
    public final void loadFallbackNetwork(final Activity activity, final View view) {
        if (null != view) {
            AdNetwork adNetwork = null;
            // the index advances even when no network is found
            currentFallbackIndex = currentFallbackIndex + 1;
            // Trace from a reset index: the first call moves to 1 and picks AdMob. A second call
            // starts at 2, finds no enabled slot from 2 to 9, shows nothing and leaves the index
            // at 2. Once the index passes 9 the loop body never runs.
            for (int i = currentFallbackIndex; i <= maxFallbackIndex; ++i) {
                if (!useDefaultPercentages && (i == 1)) {
                    currentFallbackIndex = i;
                    adNetwork = getAdMobNetwork();
                    break;
                }

                if (useLeadBoltFallback && (i == 5)) {
                    currentFallbackIndex = i;
                    adNetwork = getLeadBoltNetwork();
                    break;
                }
            }
            // Setting fallbackListener to this manager makes the chosen network refer back here,
            // and overlay is cleared before it shows anything.
            if (null != adNetwork) {
                adNetwork.fallbackListener = this;
                adNetwork.overlay = false;
            }
            if (null != adNetwork) {
                // The network supplies the id of the view it draws into, and ViewFinder.findView
                // looks it up under the given view; if nothing matches, no ad is shown but the
                // index stays advanced.
                final int overlayViewId = adNetwork.getViewId();
                View overlayView = ViewFinder.findView(view, overlayViewId);
                if (null != overlayView) {
                    adNetwork.showAd(activity, overlayView);
                }
            }
        }
    }

    /**
     * Returns a network chosen by weighted random draw, or null when no network is enabled or the
     * draw lands past every cut-off.
     */
    public final AdNetwork pickAdNetwork() {
        AdNetwork adNetwork = null;
        if (randomSelection) {
            int percentageBar = 0;
            Random randomGenerator = new Random();
            // value lies in 0..99 and is compared against cut-offs that reach 100 when the
            // percentages add up to 100.
            int value = randomGenerator.nextInt(100);

            int enabledNetworks = countEnabledNetworks();

            // If the value does not make 100 and there are elements, distribute them equally
            if (!useDefaultPercentages) {
                percentageBar = percentageBar + adMobPercentage;
            }
            if (useLeadBoltFallback) {
                percentageBar = percentageBar + leadBoltPercentage;
            }
            // Percentages that do not total 100, including the initial -1, are replaced by an even
            // split with the remainder going to AdMob. With two networks, 100 / 2 = 50 and 100 % 2
            // = 0, so each gets 50; with one network AdMob gets 100. With zero networks the block
            // is skipped, so nothing divides by zero.
            if (percentageBar != 100 && enabledNetworks > 0) {
                int extraPercentage = 100 % enabledNetworks;
                int splitPercentage;
                if (enabledNetworks != 1) {
                    splitPercentage = 100 / enabledNetworks;
                } else {
                    splitPercentage = 100;
                }
                // extraPercentage is zeroed once AdMob takes it, so the remainder is added only
                // once.
                if (!useDefaultPercentages) {
                    adMobPercentage = splitPercentage + extraPercentage;
                    extraPercentage = 0;
                }

                if (useLeadBoltFallback) {
                    leadBoltPercentage = splitPercentage + extraPercentage;
                }
            }

            // Cut-offs accumulate in a fixed order, so percentages of 50 for AdMob and 50 for
            // LeadBolt become cut-offs of 50 and 100.
            if (!percentagesReady) {
                int accumulated = 0;

                if (!useDefaultPercentages) {
                    adMobCutOff = accumulated + adMobPercentage;
                    accumulated = accumulated + adMobPercentage;
                }

                if (useLeadBoltFallback) {
                    leadBoltCutOff = accumulated + leadBoltPercentage;
                    accumulated = accumulated + leadBoltPercentage;
                }
            }

            // Tests the cut-offs in the order they were accumulated. With AdMob alone at 100,
            // every draw from 0 to 99 selects AdMob; with default percentages on, nothing matches
            // and null is returned.
            if (!useDefaultPercentages && value < adMobCutOff) {
                adNetwork = getAdMobNetwork();
            } else if (useLeadBoltFallback && value < leadBoltCutOff) {
                adNetwork = getLeadBoltNetwork();
            }

            // A successful pick is linked back to this manager and restarts the fallback sequence,
            // so the next loadFallbackNetwork tries slot 1, which is AdMob again.
            if (null != adNetwork) {
                adNetwork.fallbackListener = this;
                adNetwork.overlay = false;
                // Reset fallback
                currentFallbackIndex = 0;
            }
        }
        return adNetwork;
    }
}
