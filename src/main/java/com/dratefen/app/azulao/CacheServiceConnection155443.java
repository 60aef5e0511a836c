/*
 * Stores the bound service and sets cacheServiceBound when the binding connects, and clears only
 * that flag on disconnect, leaving audioCacheService in place.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and switches it to this activity's own cache file.
 */
final class CacheServiceConnection155443 implements ServiceConnection {

    final Audio155443 activity;

    CacheServiceConnection155443(Audio155443 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheServiceBound = true;
        // Done on every connect, so a reconnected service again works on this activity's cache
        // file.
        activity.audioCacheService.switchCache("Audio155443_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
    }
}
