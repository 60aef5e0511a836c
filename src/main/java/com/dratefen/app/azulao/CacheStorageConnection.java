/*
 * On connect, stores the cache service on Audio155424, marks it bound, selects its cache file and
 * starts a CacheSyncTask3 tied to the owner; on disconnect it clears the bound flag and the
 * owner's trackInfoTask.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheStorageConnection implements ServiceConnection {
	final Audio155424 owner;

	CacheStorageConnection(Audio155424 audioactivity) {
		owner = audioactivity;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		owner.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
		owner.cacheBound = true;
		owner.audioCacheService.switchCache("Audio155424_cache.dat");

		owner.cacheSyncTask = new CacheSyncTask3();
		owner.cacheSyncTask.audio = owner;
		owner.cacheSyncTask.execute();
	}

	public final void onServiceDisconnected(ComponentName componentname) {
		owner.cacheBound = false;
		owner.trackInfoTask = null;
	}
}
