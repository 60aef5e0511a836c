/*
 * Hands the bound cache service to Audio155430. On connect it stores the service, sets cacheBound,
 * switches to that activity's cache file and refreshes. On disconnect it clears both fields.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the cache service and tracks the connection in cacheBound.
 */
final class CacheServiceConnection155430 implements ServiceConnection {
    final Audio155430 activity;

    CacheServiceConnection155430(Audio155430 activity2) {
        activity = activity2;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheBound = true;
        activity.audioCacheService.switchCache("Audio155430_cache.dat");
        activity.refreshCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        activity.audioCacheService = null;
    }
}
