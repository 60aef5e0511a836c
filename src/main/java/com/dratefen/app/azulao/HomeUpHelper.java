/*
 * Decides home-as-up once: it is true unless the tap action is "none" and the activity has no
 * parent, and later calls return the cached answer, ignoring their arguments.
 */
package com.dratefen.app.azulao;

import android.app.Activity;

public final class HomeUpHelper {

	private boolean homeAsUpResolved;
	private boolean homeAsUp;

	public HomeUpHelper() {
	}

	public final boolean shouldUseHomeAsUp(Activity activity, String tapAction) {
		if (!homeAsUpResolved) {
			homeAsUp = !"none".equals(tapAction)
					|| (ThemeHelper.getParentActivityName(activity) != null);
			homeAsUpResolved = true;
		}
		return homeAsUp;
	}
}
