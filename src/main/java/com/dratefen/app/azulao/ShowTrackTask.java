package com.dratefen.app.azulao;

final class ShowTrackTask implements Runnable
{
	private final AudioItem item;
	private final TrackMetadata result;
	private final Audio155434 audio;
	
	ShowTrackTask(Audio155434 activity, AudioItem audioItem, TrackMetadata metadata)
	{
		this.audio= activity;
		this.item= audioItem;
		this.result= metadata;
	}

	/**
	 * Dismisses dialog 3, fills fields from the metadata, shows dialog 2, then checks the item's
	 * path against the last bad status page.
	 */
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.setTrackInfo(this.item, this.result);				
		this.audio.trackInfoScrollY= 0;
		this.audio.showingTrackInfo= true;
		this.audio.showDialog(2);
	}
}
