package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that comes as an extra to a file in the app's private files, and
 * broadcasts SAVED, or ERROR when it cannot be written.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.dratefen.app.azulao.extra.AUDIO_CACHE");
		final Intent result = new Intent("com.dratefen.app.azulao.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.dratefen.app.azulao.extra.FILENAME", filename);
		final Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
		{
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.dratefen.app.azulao.AudioCacheSaver.broadcast.ERROR");
		}
		finally
		{
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
