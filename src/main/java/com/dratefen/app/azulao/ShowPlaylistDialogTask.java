/*
 * Replaces dialog 3 with dialog 2 for one item, showing its title and description with artist,
 * album, year and shoutcast blanked.
 */
package com.dratefen.app.azulao;

final class ShowPlaylistDialogTask implements Runnable
{
	private final AudioItem item;
	private final Audio155434 audio;
	
	ShowPlaylistDialogTask(Audio155434 activity, AudioItem audioItem)
	{
		this.audio= activity;
		this.item= audioItem;
	}
	
	public final void run()
	{
		this.audio.removeDialog(3);
			
		// Both request fields are cleared before the dialog opens, so no loader stays attached.
		this.audio.gettingTrackInfo= null;
		this.audio.trackInfoLoader= null;
		this.audio.trackInfoTitle= this.item.getTitle();
		this.audio.trackInfoArtist= "";
		this.audio.trackInfoAlbum= "";
		this.audio.trackInfoYear= "";
		this.audio.trackInfoShoutcast= "";
		this.audio.trackInfoDescription= this.item.getDescription();
		this.audio.trackInfoScrollY= 0;
		this.audio.showingTrackInfo= true;
		this.audio.showDialog(2);
	}
}
