/*
 * Binds the owner to the audio cache service. On connect it stores the service, marks it bound,
 * selects the owner's own cache file and refreshes the cache states; on disconnect it clears both
 * fields.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
	final Audio155423 owner;

	CacheServiceConnection3(Audio155423 audioactivity) {
		owner = audioactivity;
	}

	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		owner.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
		owner.cacheServiceBound = true;
		owner.audioCacheService.switchCache("Audio155423_cache.dat");

		owner.refreshCacheStates();
	}

	public final void onServiceDisconnected(ComponentName componentname) {
		owner.cacheServiceBound = false;
		owner.audioCacheService = null;
	}
}
