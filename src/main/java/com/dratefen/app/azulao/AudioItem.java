package com.dratefen.app.azulao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its URI is the file name in the playlist's asset folder for an asset,
 * else the address of the file or stream; it is also the track's key in the download cache.
 */
public final class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, "", "", "");

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	private final String artist;
	private final String album;
	private final String year;

	AudioItem(final String uri, final String title, final String description, final TrackType type,
		final String artist, final String album, final String year)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * The placeholder item, which is never the same as another.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Whether two items are the same track; either may be null.
	 */
	public static boolean isSame(final AudioItem a, final AudioItem b)
	{
		return a != null && a.isSame(b);
	}

	public boolean isSame(final AudioItem other)
	{
		return other != null && this != EMPTY && other != EMPTY && type == other.type
			&& uri.equals(other.uri) && title.equals(other.title);
	}

	public String getUri()
	{
		return uri;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public TrackType getType()
	{
		return type;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getYear()
	{
		return year;
	}

	/**
	 * A packaged asset, read from the playlist's asset folder.
	 */
	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/**
	 * A file on a server, which may be downloaded into the cache.
	 */
	public boolean isCacheable()
	{
		return type == TrackType.REMOTE;
	}

	/**
	 * Whether the URI is an address worth showing beside the title.
	 */
	public boolean isWebLink()
	{
		return type != TrackType.ASSET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in)
		{
			return new AudioItem(in.readString(), in.readString(), in.readString(),
				TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(final int size)
		{
			return new AudioItem[size];
		}
	};
}
