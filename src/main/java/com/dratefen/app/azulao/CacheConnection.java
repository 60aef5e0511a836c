/*
 * Service connection for the cache service of Audio155417. On connect it stores the service, marks
 * it bound, switches to the activity's cache file and starts a new CacheRefreshTask. On disconnect
 * it clears the bound flag and asks the activity to bind again.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {

	final Audio155417 audio;
	
	/**
	 * This class's constructor. The audio reference is passed in.
	 */
	CacheConnection(final Audio155417 audioActivity)
	{
		audio = audioActivity;
	}
	
    @Override
	public final void onServiceConnected(final ComponentName name, 
		final IBinder service) 
	{
		// cast the IBinder and get the service instance
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheServiceBound = true;
		audio.cacheService.switchCache("Audio155417_cache.dat");
		audio.loadTask = new CacheRefreshTask();
		audio.loadTask.activity = audio;
		audio.loadTask.execute();
	}

	@Override
	public final void onServiceDisconnected(
		final ComponentName arg) 
	{
		audio.cacheServiceBound = false;
		audio.requestServiceBinding();
	}
}
