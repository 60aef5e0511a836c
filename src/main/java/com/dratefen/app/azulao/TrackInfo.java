/*
 * Plain holder of track strings and a shoutcast list, created through a package-private
 * constructor that ignores its byte. Every string field and the list start out empty rather than
 * null.
 */
package com.dratefen.app.azulao;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
	
	final TrackInfoOwner owner;
	String album;
	String artist;
	List<String> shoutcast;
	String title;
	String year;
	
	private TrackInfo(final TrackInfoOwner owner)
	{
		this.owner = owner;
		title = "";
		album = "";
		artist = "";
		year = "";
		shoutcast = new ArrayList<>();
	}

	TrackInfo(final TrackInfoOwner owner, final byte marker)
	{
		this(owner);
	}

	/**
	 * No info: every string empty.
	 */
	static TrackInfo empty()
	{
		return new TrackInfoBuilder().build();
	}

	String getAlbum()
	{
		return album;
	}

	String getArtist()
	{
		return artist;
	}

	String getYear()
	{
		return year;
	}
}
