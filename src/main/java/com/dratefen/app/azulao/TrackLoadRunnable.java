/*
 * Shows metadata that has already loaded for one item on an Audio155425 screen. It applies the
 * metadata with setTrackInfo, scrolls to the top and raises showingTrackInfo before dialog 2
 * opens.
 */
package com.dratefen.app.azulao;

final class TrackLoadRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 opens with the applied metadata.
        audio.removeDialog(3);
        audio.setTrackInfo(item, metadata);
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    TrackLoadRunnable(Audio155425 audio1, AudioItem audioitem, TrackMetadata trackMetadata)
    {
        audio = audio1;
        item = audioitem;
        metadata = trackMetadata;
    }

    final Audio155425 audio;
    final AudioItem item;
    final TrackMetadata metadata;
}
