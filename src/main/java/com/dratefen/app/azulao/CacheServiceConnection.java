/*
 * Binds the activity to the audio cache service: on connect it stores the service, marks it bound,
 * switches to this activity's cache file and starts a CacheRefreshTask2 with the activity as
 * owner; on disconnect it clears the bound flag and calls clearPlaylistTask.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    final Audio155418 activity;

    CacheServiceConnection(Audio155418 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.switchCache("Audio155418_cache.dat");
        activity.infoTask = new CacheRefreshTask2();
        activity.infoTask.owner = activity;
        activity.infoTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        Audio155418.clearPlaylistTask(activity);
    }
}
