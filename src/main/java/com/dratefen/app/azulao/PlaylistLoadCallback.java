/*
 * Forwards a metadata result for one audio item to the activity's postTrackInfo, and on error code
 * -1 or -3 records the failing url as lastBad7Html.
 */
package com.dratefen.app.azulao;

final class PlaylistLoadCallback implements AdLoadListener
{
	private final AudioItem item;
	private final Audio155434 audio;
	
	PlaylistLoadCallback(Audio155434 activity, AudioItem audioItem)
	{
		this.audio= activity;
		this.item= audioItem;
	}

	public final void onAdResult(TrackMetadata data)
	{
		this.audio.postTrackInfo(this.item, data);
	}

	public final void onAdError(String url, int errorCode)
	{
		final String s= "onError: " + errorCode + " for: " + url;
		switch(errorCode)
		{
		case -1:
		case -3:
			this.audio.lastBad7Html= url;
		}
	}
}
