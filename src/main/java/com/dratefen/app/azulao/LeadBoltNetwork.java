package com.dratefen.app.azulao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the LeadBolt network: the ad service is not part of this build, so it shows no ad. Like
 * a network that has no ad, it hands the view on to its fallback listener and reports failure.
 */
public final class LeadBoltNetwork extends AdNetwork {

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean showAd(final Activity activity, final View view) {
        if (null != fallbackListener) {
            fallbackListener.loadFallbackNetwork(activity, view);
        }
        return false;
    }

    @Override
    public final boolean attachAd(final Activity activity, final ViewGroup viewGroup, final AdViewConfig adViewConfig) {
        if (null != fallbackListener) {
            fallbackListener.loadFallbackNetwork(activity, viewGroup);
        }
        return false;
    }

    @Override
    protected final int getViewId() {
        return 0;
    }
}
