package com.dratefen.app.azulao;

/**
 * The kind of a playlist entry, named in a screen's track_types array.
 */
public enum TrackType {
	/** A sound file packaged in the playlist's asset folder. */
	ASSET,
	/** A sound file on a server, which can be downloaded into the cache. */
	REMOTE,
	/** A live stream, which has a status page instead of file metadata. */
	STREAM,
	/** A playlist file on a server; the playlist manager expands it into its entries. */
	PLAYLIST;

	public boolean isLiveStream()
	{
		return this == STREAM;
	}
}
