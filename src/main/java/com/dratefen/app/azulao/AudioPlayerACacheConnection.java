/*
 * Connects the player to the audio cache service. On connect it stores the service, marks it
 * bound, selects this player's own cache file and starts syncCache. On disconnect it clears both
 * the bound flag and audioCacheService, so later null checks see the service is gone.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlayerACacheConnection implements ServiceConnection {
    final Audio155437 player;

    AudioPlayerACacheConnection(Audio155437 p) {
        player = p;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        player.cacheServiceBound = true;
        player.audioCacheService.switchCache("Audio155437_cache.dat");
        player.syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        player.cacheServiceBound = false;
        player.audioCacheService = null;
    }
}
