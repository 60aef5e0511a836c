/*
 * Reads a track's title, artist, album and year with MediaMetadataRetriever on the background
 * thread and hands them to the callback on the UI thread. Cancelling drops the callback, so a late
 * result reaches no one.
 */
package com.dratefen.app.azulao;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Loads title, artist, album and year of a track that is not an asset (a file path or URL) in the
 * background, as AssetMetadataTask does for assets.
 */
final class LocalMetadataTask extends AsyncTask<String, Object, TrackInfo> implements AudioTask {

	private TrackInfoCallback9 callback;

	LocalMetadataTask(final TrackInfoCallback9 callback)
	{
		this.callback = callback;
	}

	@Override
	protected final TrackInfo doInBackground(final String... params)
	{
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			mmr.setDataSource(params[0], new HashMap<String, String>());
			String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// When the artist tag is absent, the album artist tag stands in; the result may still
			// be null and goes to the builder as it is.
			if (artist == null)
			{
				artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			}
			return new TrackInfoBuilder()
				.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.setArtist(artist)
				.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).build();
		}
		catch (RuntimeException ex)
		{
			// A runtime failure, such as a source that cannot be opened, ends with an empty
			// TrackInfo rather than null.
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				mmr.release();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return TrackInfo.empty();
	}

	@Override
	protected final void onCancelled()
	{
		callback = null;
	}

	@Override
	protected final void onPostExecute(final TrackInfo result)
	{
		if (!isCancelled() && (callback != null))
		{
			callback.onTrackInfo(result);
		}
	}
}
