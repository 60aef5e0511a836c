package com.dratefen.app.azulao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network that the managers pick. The manager that picked it is its fallbackListener: a
 * network that has no ad hands the view on to loadFallbackNetwork. The lifecycle calls do nothing
 * unless a network needs them.
 */
public abstract class AdNetwork {
    FallbackListener fallbackListener;
    boolean overlay;

    protected abstract boolean isAvailable();

    protected abstract boolean showAd(Activity activity, View view);

    public abstract boolean attachAd(Activity activity, ViewGroup viewGroup, AdViewConfig adViewConfig);

    protected abstract int getViewId();

    void onActivityCreate(final Activity activity) {
    }

    void onActivityResume(final Activity activity) {
    }

    void onActivityPause(final Activity activity) {
    }

    void onActivityDestroy(final Activity activity) {
    }
}
