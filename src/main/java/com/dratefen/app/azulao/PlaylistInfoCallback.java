/*
 * Receives track info for one audio item, copies it into the activity's trackInfo fields and shows
 * dialog 2 in place of dialog 3.
 */
package com.dratefen.app.azulao;

final class PlaylistInfoCallback implements TrackInfoCallback9
{
	private final AudioItem item;
	private final Audio155434 audio;
	
	PlaylistInfoCallback(Audio155434 activity, AudioItem audioItem)
	{
		this.audio= activity;
		this.item= audioItem;
	}

	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(3);

		// gettingTrackInfo is cleared first, marking the request finished.
		this.audio.gettingTrackInfo= null;
		this.audio.trackInfoTitle= this.item.getTitle();
		// A null info yields empty strings for artist, album and year.
		if(info!= null)
		{
			this.audio.trackInfoArtist= info.getArtist();
			this.audio.trackInfoAlbum= info.getAlbum();
			this.audio.trackInfoYear= info.getYear();
		}
		else
		{
			this.audio.trackInfoArtist= "";
			this.audio.trackInfoAlbum= "";
			this.audio.trackInfoYear= "";
		}
		this.audio.trackInfoShoutcast= "";
		this.audio.trackInfoDescription= this.item.getDescription();
		// All fields are set before the scroll reset and showDialog(2), which come last.
		this.audio.trackInfoScrollY= 0;
		this.audio.showingTrackInfo= true;
		this.audio.trackInfoLoader= null;
		this.audio.showDialog(2);
	}
}
