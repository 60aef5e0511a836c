package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection
{
	private final Audio155434 audio;

	CacheServiceConnection8(Audio155434 activity)
	{
		this.audio= activity;
	}

	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// Get service object
		audio.audioCacheService=
			(AudioCacheService)((ServiceBinder)service).getService();
		// cacheServiceBound follows the cache service binding: true on connect, false on disconnect.
		audio.cacheServiceBound= true;

		// Switch to our default cache file
		audio.audioCacheService.switchCache("Audio155434_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name)
	{
		audio.cacheServiceBound= false;
	}
}
