package com.dratefen.app.azulao;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status page in the background: 7.html at the root of the stream's SHOUTcast
 * server, whose body is "current listeners,status,peak,max,unique listeners,bitrate,song title". The
 * listener gets the figures, or the stream's URI with an error code: -1 when the server has no such
 * page, -2 when it can't be reached (worth another try), -3 when the page is not a status line.
 */
final class HtmlFetcher extends AsyncTask<String, Object, TrackMetadata> implements AudioTask {

	static final int ERROR_NO_PAGE = -1;
	static final int ERROR_UNREACHABLE = -2;
	static final int ERROR_NOT_STATUS = -3;

	private AdLoadListener listener;
	private String source;
	private int error;

	HtmlFetcher(final AdLoadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected final TrackMetadata doInBackground(final String... params)
	{
		source = params[0];
		final String page;
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(source), "/7.html").openConnection();
			// a SHOUTcast server sends its stream, not the page, to other clients than browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					error = ERROR_NO_PAGE;
					return null;
				}
				page = read(connection.getInputStream());
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (MalformedURLException ex)
		{
			error = ERROR_NO_PAGE;
			return null;
		}
		catch (IOException ex)
		{
			error = ERROR_UNREACHABLE;
			return null;
		}
		final TrackMetadata metadata = parse(page);
		if (metadata == null)
		{
			error = ERROR_NOT_STATUS;
		}
		return metadata;
	}

	private static String read(final InputStream in) throws IOException
	{
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			{
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The figures of the page's body, or null when it holds no status line. The song title is the
	 * rest of the line, commas and all.
	 */
	private static TrackMetadata parse(final String page)
	{
		final String lower = page.toLowerCase(Locale.US);
		final int start = lower.indexOf("<body>");
		final int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0)
		{
			return null;
		}
		final String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	@Override
	protected final void onCancelled()
	{
		listener = null;
	}

	@Override
	protected final void onPostExecute(final TrackMetadata result)
	{
		if (isCancelled() || listener == null)
		{
			return;
		}
		if (result != null)
		{
			listener.onAdResult(result);
		}
		else
		{
			listener.onAdError(source, error);
		}
	}
}
