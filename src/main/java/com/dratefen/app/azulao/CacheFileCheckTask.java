package com.dratefen.app.azulao;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then tells the callback whether it is gone.
 */
final class CacheFileCheckTask extends AsyncTask<String, Void, Boolean>
{
	final CachePlaybackCallback callback;

	CacheFileCheckTask(final CachePlaybackCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		final File file = new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(final Boolean deleted)
	{
		callback.onFileChecked(deleted);
	}
}
