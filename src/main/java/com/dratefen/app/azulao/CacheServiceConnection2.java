/*
 * Binds the owner to the audio cache service. On connect it stores the service, sets cacheBound
 * and points the service at the "Audio155419_cache.dat" cache file. On disconnect it clears
 * cacheBound.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio155419 owner;

    CacheServiceConnection2(Audio155419 audio) {
        owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or the casts
        // throw.
        owner.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        owner.cacheBound = true;
        // switchCache runs only after the field and flag are set, so the owner already sees the
        // service as bound when the cache file is chosen.
        owner.audioCacheService.switchCache("Audio155419_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        owner.cacheBound = false;
        // A lost connection drops cacheBound and then cancels the owner's cache sync task.
        Audio155419.cancelCacheSync(owner);
    }
}
