/*
 * Fills the activity's trackInfo fields from received info for one item and swaps dialog 3 for
 * dialog 2.
 */
package com.dratefen.app.azulao;

final class TrackInfoCallback7 implements TrackInfoCallback9
{
	private final Audio155432 audio;
	private final AudioItem item;
	
	TrackInfoCallback7(Audio155432 activity, AudioItem audioItem)
	{
		this.audio= activity;
		this.item= audioItem;
	}
	
	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(3);

		this.audio.removeRefreshItem();
		this.audio.trackInfoTitle= item.getTitle();
		// A null info blanks artist, album and year to empty strings.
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
		this.audio.trackInfoDescription= item.getDescription();
		this.audio.prepareTrackInfo();
		this.audio.showingTrackInfo= true;
		// Unlike ShowTrackInfoTask, the loader is cleared after the fields are set, just before
		// the dialog shows.
		this.audio.clearTrackInfoLoader();
		this.audio.showDialog(2);
	}
}
