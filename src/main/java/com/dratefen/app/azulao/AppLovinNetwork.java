/*
 * An AdNetwork whose four overrides do nothing. It reports itself unavailable, showAd and attachAd
 * return false without touching the views, and getViewId returns 0.
 */
package com.dratefen.app.azulao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class AppLovinNetwork extends AdNetwork
{
    @Override
	protected final boolean isAvailable()
	{
		return false;
    }
	
    @Override
	protected final boolean showAd(final Activity activity,
		final View view) 
	{
		return false;
    }
	
    @Override
	public final boolean attachAd(final Activity activity,
		final ViewGroup viewGroup, final AdViewConfig adViewConfig) 
	{
		return false;
    }
	
    @Override
	protected final int getViewId() 
	{
		return 0;
	}
}
