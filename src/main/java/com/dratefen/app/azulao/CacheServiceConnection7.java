/*
 * Binds Audio155431 to the audio cache service. On connect, it stores the service, sets cacheBound
 * and switches the service to this screen's cache file; on disconnect, it clears both fields.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7
    implements ServiceConnection
{
    final Audio155431 activity;

    CacheServiceConnection7(Audio155431 audio155431)
    {
        activity = audio155431;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheBound = true;
        // This runs on every connect, after the fields are set, so the service is pointed at this
        // screen's cache file each time it binds.
        activity.cacheService.switchCache("Audio155431_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheBound = false;
        activity.cacheService = null;
    }
}
