/*
 * Swaps dialog 3 for dialog 2 showing only the item's title and description, with the other track
 * fields blanked.
 */
package com.dratefen.app.azulao;

final class ShowTrackInfoTask implements Runnable
{
	private final AudioItem item;
	private final Audio155432 audio;
	
	ShowTrackInfoTask(Audio155432 activity, AudioItem audioItem)
	{
		this.audio= activity;
		this.item= audioItem;
	}
	
	public final void run()
	{
		this.audio.removeDialog(3);
			
		this.audio.removeRefreshItem();
		this.audio.clearTrackInfoLoader();
		this.audio.trackInfoTitle= this.item.getTitle();
		this.audio.trackInfoArtist= "";
		this.audio.trackInfoAlbum= "";
		this.audio.trackInfoYear= "";
		this.audio.trackInfoShoutcast= "";
		this.audio.trackInfoDescription= this.item.getDescription();
		// prepareTrackInfo runs after every field is set and before showDialog(2).
		this.audio.prepareTrackInfo();
		this.audio.showingTrackInfo= true;
		this.audio.showDialog(2);
	}
}
