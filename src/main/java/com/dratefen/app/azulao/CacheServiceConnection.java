package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and switches it to this activity's own cache file. Disconnect clears the
 * cache state.
 */
final class CacheServiceConnection implements ServiceConnection {

    final Audio155418 activity;

    CacheServiceConnection(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.playerBound = true;
        // The file name is fixed per activity, so each activity keeps separate cache entries.
        activity.audioCacheService.switchCache("Audio155418_cache.dat");
        Audio155418.getPlaybackMode();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.playerBound = false;
        activity.clearCacheState();
        Audio155418.getPlaybackMode();
    }
}
