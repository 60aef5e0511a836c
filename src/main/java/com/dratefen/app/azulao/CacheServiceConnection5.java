/*
 * Takes the cache service binding for Audio155426. It stores the service, marks it connected,
 * points it at the activity's cache file and starts a CacheSyncTask4 to reconcile entries. On
 * disconnect it clears the connection flag and infoLoader.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
	final Audio155426 audio;

	CacheServiceConnection5(Audio155426 activity) {
		audio = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.serviceConnected = true;
		audio.cacheService.switchCache("Audio155426_cache.dat");
		// The task starts only after cacheService is set, because its doInBackground returns false
		// at once when cacheService is null.
		audio.cacheSyncTask = new CacheSyncTask4();
		audio.cacheSyncTask.audio = audio;
		audio.cacheSyncTask.execute();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		audio.serviceConnected = false;
		// Drops infoLoader after the bound flag is cleared.
		audio.infoLoader = null;
	}

}
