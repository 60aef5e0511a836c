package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the cache map from a file in the app's private files and broadcasts it with LOADED, or
 * ERROR when the file cannot be read. A file that does not exist yet is an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
		final Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.dratefen.app.azulao.extra.FILENAME", filename);
		final Parcel parcel = Parcel.obtain();
		try
		{
			AudioCacheMap map = new AudioCacheMap();
			final File file = getFileStreamPath(filename);
			if (file.exists())
			{
				final byte[] bytes = Files.readAllBytes(file.toPath());
				parcel.unmarshall(bytes, 0, bytes.length);
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			result.setAction("com.dratefen.app.azulao.AudioCacheLoader.broadcast.LOADED");
			result.putExtra("com.dratefen.app.azulao.extra.AUDIO_CACHE", map);
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.dratefen.app.azulao.AudioCacheLoader.broadcast.ERROR");
		}
		finally
		{
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
