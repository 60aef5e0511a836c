package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, and broadcasts DOWNLOADING
 * when the data starts to arrive, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The
 * data goes to a ".part" file that is renamed once complete, so a file at TO_PATH is always whole;
 * without OVERWRITE an existing one is kept. CANCEL (FROM_URI) stops a running or queued download.
 */
public class FileDownloader extends IntentService
{
	static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL takes effect at once, while a download runs on the worker thread. It is queued as well,
	 * and clears the mark there once the downloads queued before it are done.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null && "com.dratefen.app.azulao.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra("com.dratefen.app.azulao.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String uri = intent.getStringExtra("com.dratefen.app.azulao.extra.FROM_URI");
		if ("com.dratefen.app.azulao.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelled.remove(uri);
			return;
		}
		final String path = intent.getStringExtra("com.dratefen.app.azulao.extra.TO_PATH");
		final File file = new File(path);
		final File part = new File(path + ".part");
		final Intent result = new Intent("com.dratefen.app.azulao.FileDownloader.broadcast.DOWNLOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
		result.putExtra("com.dratefen.app.azulao.extra.TO_PATH", path);
		result.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY",
				intent.getBooleanExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false));
		if (file.exists() && !intent.getBooleanExtra("com.dratefen.app.azulao.extra.OVERWRITE", false))
		{
			sendBroadcast(result);
			return;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			final String accept = intent.getStringExtra("com.dratefen.app.azulao.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
			}
			final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			final ArrayList<String> refused = intent.getStringArrayListExtra(
					"com.dratefen.app.azulao.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type))
			{
				throw new IOException("Unacceptable content type " + type + " for " + uri);
			}
			final Intent downloading = new Intent("com.dratefen.app.azulao.FileDownloader.broadcast.DOWNLOADING");
			downloading.addCategory(Intent.CATEGORY_DEFAULT);
			downloading.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
			downloading.putExtra("com.dratefen.app.azulao.extra.TO_PATH", path);
			sendBroadcast(downloading);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) >= 0 && !cancelled.contains(uri);)
				{
					out.write(buffer, 0, n);
				}
			}
			if (cancelled.remove(uri))
			{
				part.delete();
				result.setAction("com.dratefen.app.azulao.FileDownloader.broadcast.CANCELLED");
			}
			else if (!part.renameTo(file))
			{
				throw new IOException("Cannot write " + path);
			}
		}
		catch (IOException | RuntimeException e)
		{
			part.delete();
			result.setAction("com.dratefen.app.azulao.FileDownloader.broadcast.ERROR");
			result.putExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE", e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		sendBroadcast(result);
	}
}
