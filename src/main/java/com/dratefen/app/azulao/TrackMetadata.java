package com.dratefen.app.azulao;

/**
 * A live stream's status as its SHOUTcast server's status page (7.html) gives it.
 */
final class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	TrackMetadata(final int currentListeners, final int status, final int peakListeners,
		final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that means "no metadata"; callers compare it by reference.
	 */
	static TrackMetadata empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Not 0 while the server has a source online.
	 */
	int getStatus()
	{
		return status;
	}

	int getCurrentListeners()
	{
		return currentListeners;
	}

	int getUniqueListeners()
	{
		return uniqueListeners;
	}

	int getPeakListeners()
	{
		return peakListeners;
	}

	int getMaxListeners()
	{
		return maxListeners;
	}

	int getBitrate()
	{
		return bitrate;
	}
}
