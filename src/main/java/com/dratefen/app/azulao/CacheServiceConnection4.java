/*
 * Binds an Audio155425 screen to the audio cache service. On connect it stores the service, raises
 * cacheBound and switches the service to the screen's cache file. On disconnect it clears both the
 * flag and the reference.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4
    implements ServiceConnection
{

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        audio.cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        audio.cacheBound = true;
        // switchCache runs after the reference and the flag are set, so the screen already sees
        // the cache as bound.
        audio.cacheService.switchCache("Audio155425_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        audio.cacheBound = false;
        audio.cacheService = null;
    }

    CacheServiceConnection4(Audio155425 audio1)
    {
        audio = audio1;
    }

    final Audio155425 audio;
}
