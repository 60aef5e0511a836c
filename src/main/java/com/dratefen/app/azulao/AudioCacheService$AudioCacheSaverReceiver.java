/*
 * Handles the outcome of an asynchronous save started by AudioCacheService.saveCache, acting only
 * on broadcasts whose file name matches the service's savingFileName. Saved, cancelled and error
 * outcomes are each relayed as the service's own broadcast and clear the saving state. In all
 * three cases a file queued in pendingFileName by switchCache is then loaded, so a switch of cache
 * files goes ahead even when the save fails.
 */
package com.dratefen.app.azulao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService pService)
	{
		super();
		service = pService;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if ("com.dratefen.app.azulao.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			final String filename = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
			if (filename != null && filename.equals( service.savingFileName))
			{
				// The saving fields are reset before the pending load starts, so a later save of
				// the same file name is not dropped as a repeat.
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFileName = "";
				// Example: with "a.dat" current, switchCache("b.dat") sets pendingFileName to
				// "b.dat" and saves "a.dat"; the SAVED broadcast for "a.dat" arrives here and
				// starts loading "b.dat".
				if( service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache( service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.dratefen.app.azulao.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			final String filename = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
			if (filename != null && filename.equals( service.savingFileName))
			{
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				if( service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache( service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.dratefen.app.azulao.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			final String filename = intent
					.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
			if (filename != null && filename.equals( service.savingFileName))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if( service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadCache( service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
