/*
 * Binds Audio155432 to the audio cache service. On connect, it stores the service in
 * audioCacheService, sets cacheEnabled and switches the service to this screen's cache file; on
 * disconnect, it clears both.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionB
    implements ServiceConnection
{
    final Audio155432 activity;

    CacheServiceConnectionB(Audio155432 audio155432)
    {
        activity = audio155432;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheEnabled = true;
        // switchCache runs after each connect, once audioCacheService is assigned, so the service
        // is using this screen's cache file before other code reads through it.
        activity.audioCacheService.switchCache("Audio155432_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheEnabled = false;
        activity.audioCacheService = null;
    }
}
