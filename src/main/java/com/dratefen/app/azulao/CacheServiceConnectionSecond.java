/*
 * Takes the cache service from the binder, marks it bound and switches it to this activity's own
 * cache file, without starting a sync; on disconnect it clears the flag and hands the activity to
 * onCacheServiceLost.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionSecond implements
		ServiceConnection {
	final Audio155441 activity;

	CacheServiceConnectionSecond(final Audio155441 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name,
			final IBinder binder) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
				.getService();
		activity.cacheBound = true;
		activity.audioCacheService
				.switchCache("Audio155441_cache.dat");
	}

	public final void onServiceDisconnected(final ComponentName name) {
		activity.cacheBound = false;
		Audio155441.onCacheServiceLost(activity);
	}
}
