package com.dratefen.app.azulao;

final class PlaybackStarter implements Runnable {
	final Audio155417 audio;
	final AudioItem item;
	final TrackMetadata metadata;
	
	PlaybackStarter(final Audio155417 audioActivity,
		final AudioItem audioItem, final TrackMetadata trackMetadata)
	{
		audio = audioActivity;
		item = audioItem;
		metadata = trackMetadata;
	}
	
    @Override
	public final void run()
	{
		// Dialog 3 is removed before the track info is set. showingTrackInfo is set before dialog 2
		// is shown.
		audio.removeDialog(3);
		audio.setTrackInfo(item, metadata);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		audio.setTrackTitle(item.getTitle());
	}
}
