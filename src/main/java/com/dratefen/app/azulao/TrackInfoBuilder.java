package com.dratefen.app.azulao;

/**
 * Makes a TrackInfo from the tags read; a tag that is missing (null) stays empty.
 */
final class TrackInfoBuilder implements TrackInfoOwner {

	private final TrackInfo info = new TrackInfo(this, (byte) 0);

	TrackInfoBuilder setTitle(final String title)
	{
		if (title != null)
		{
			info.title = title;
		}
		return this;
	}

	TrackInfoBuilder setArtist(final String artist)
	{
		if (artist != null)
		{
			info.artist = artist;
		}
		return this;
	}

	TrackInfoBuilder setAlbum(final String album)
	{
		if (album != null)
		{
			info.album = album;
		}
		return this;
	}

	TrackInfoBuilder setYear(final String year)
	{
		if (year != null)
		{
			info.year = year;
		}
		return this;
	}

	/**
	 * TrackInfo holds no duration: nothing shows it.
	 */
	TrackInfoBuilder setDuration(final String duration)
	{
		return this;
	}

	/**
	 * TrackInfo holds no genre: nothing shows it.
	 */
	TrackInfoBuilder setGenre(final String genre)
	{
		return this;
	}

	TrackInfo build()
	{
		return info;
	}
}
