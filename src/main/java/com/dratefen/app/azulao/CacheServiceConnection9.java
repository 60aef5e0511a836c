/*
 * Binds the activity to the audio cache service: on connect it takes the service from the binder,
 * marks it bound, switches it to this activity's own cache file and then runs syncCache; on
 * disconnect it only clears state on the activity.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements
		ServiceConnection {
	final Audio155440 activity;

	CacheServiceConnection9(final Audio155440 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name,
			final IBinder binder) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
				.getService();
		activity.cacheBound = true;
		// The file is switched before syncCache is called, so the sync runs against this
		// activity's cache file.
		activity.audioCacheService
				.switchCache("Audio155440_cache.dat");
		activity.syncCache();
	}

	/**
	 * Clears the bound flag and trackInfoLoader here; audioCacheService keeps its reference.
	 */
	public final void onServiceDisconnected(final ComponentName name) {
		activity.cacheBound = false;
		activity.trackInfoLoader = null;
	}
}
