package com.dratefen.app.azulao;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads metadata from an audio asset file in the background.
 */
public final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Object, Object> implements AudioTask {
	
	private TrackInfoCallback9 callback;
    
	public AssetMetadataTask(final TrackInfoCallback9 callback)
    {
		this.callback = callback;
	}
	
	/**
	 * <p>Reads title, artist, album, year, duration and genre of the
	 * first asset file descriptor, returning empty metadata when
	 * it is missing or can't be read.</p>
     */
    private static TrackInfo extract(final AssetFileDescriptor... params)
	{
		TrackInfoBuilder result;
		/*
		 * This method runs in the background task only, 
		 * so the retriever is not shared.
		 */
		MediaMetadataRetriever mmr;
		mmr = new MediaMetadataRetriever();
		// Only the first descriptor is used. An empty array throws here, outside the try block.
		if (params[0] != null)
		{
			try 
			{
				// The offset and length limit reading to this asset's slice of the descriptor's
				// file.
				mmr.setDataSource(params[0].getFileDescriptor(), 
					params[0].getStartOffset(), 
					params[0].getLength());
				final String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				// fall back to the album artist
				if (artist == null)
				{
					artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
				}
				final String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final String year = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				result = new TrackInfoBuilder().setTitle(title)
					.setArtist(artist).setAlbum(album)
					.setYear(year)
					.setDuration(mmr.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(mmr.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_GENRE));
				// The finally block still releases the retriever after this return.
				return result.build();
			} 
			catch (IllegalArgumentException ex)
			{
				ex.printStackTrace();
			} 
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					mmr.release();
					params[0].close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return TrackInfo.empty();
    }
    	
	@Override
	protected final Object doInBackground(final AssetFileDescriptor... params) 
	{
		return extract(params);
	}
	
	@Override
	protected final void onCancelled()
	{
		// Dropping the callback means no result is delivered after cancellation.
		callback = null;
	}
        
    @Override
	protected final void onPostExecute(final Object result)
	{
        final TrackInfo track = (TrackInfo) result;
		// Checks isCancelled as well as the callback, so a cancelled task never reports a result.
		if (!isCancelled() && (callback != null))
		{
			callback.onTrackInfo(track);
		}
		
    }
}
