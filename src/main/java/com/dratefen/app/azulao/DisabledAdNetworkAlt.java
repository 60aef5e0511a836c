/*
 * Second no-op AdNetwork, alike in every method: always unavailable, refuses to show or attach any
 * ad by returning false, and reports view id 0.
 */
package com.dratefen.app.azulao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledAdNetworkAlt extends AdNetwork {

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean showAd(final Activity activity, final View view) {
        return false;
    }

    @Override
    public final boolean attachAd(final Activity activity, final ViewGroup viewGroup, AdViewConfig config) {
        return false;
    }

    @Override
    protected final int getViewId() {
        return 0;
    }
}
