/*
 * Hands the bound AudioCacheService to Audio155427 and sets cacheServiceBound, then switches the
 * service to that activity's cache file; disconnection clears the flag and the reference.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
    final Audio155427 activity;

    CacheServiceConnection6(Audio155427 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.switchCache("Audio155427_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        // Code that checks audioCacheService for null, such as CacheSyncTask5, then skips cache
        // work.
        activity.audioCacheService = null;
    }
}
