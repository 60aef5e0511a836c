/*
 * Connects this player to the audio cache service. On connect it keeps the service in
 * cacheService, marks it bound, selects this player's own cache file and triggers syncCache. On
 * disconnect it clears both the flag and the field.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlayerBCacheConnection implements ServiceConnection {
    final Audio155439 player;

    AudioPlayerBCacheConnection(Audio155439 p) {
        player = p;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        player.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        player.cacheServiceBound = true;
        player.cacheService.switchCache("Audio155439_cache.dat");
        player.syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        player.cacheServiceBound = false;
        player.cacheService = null;
    }
}
