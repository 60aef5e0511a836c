package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service, switches it to this activity's own cache file and reconciles the
 * list's cache entries with it.
 */
final class CacheServiceConnection155422 implements ServiceConnection {
	final Audio155422 owner;

	CacheServiceConnection155422(Audio155422 audio) {
		owner = audio;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		owner.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
		owner.cacheBound = true;
		owner.audioCacheService.switchCache("Audio155422_cache.dat");
		owner.syncCache();
	}

	public final void onServiceDisconnected(ComponentName componentname) {
		owner.cacheBound = false;
	}
}
