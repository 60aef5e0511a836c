/*
 * The runner removes dialog 3, passes the item and metadata to showTrackInfo, and sets
 * trackInfoScrollY to 0 and showingTrackInfo to true. Only after that is dialog 2 shown, so it is
 * built from the new values and opens at the top.
 */
package com.dratefen.app.azulao;

/**
 * Fills the info dialog from stream metadata and shows it.
 */
final class ShowTrackRunnable
    implements Runnable
{
    final Audio155431 activity;
    final AudioItem item;
    final TrackMetadata info;

    ShowTrackRunnable(Audio155431 audio155431, AudioItem audioitem, TrackMetadata streammetadata)
    {
        activity = audio155431;
        item = audioitem;
        info = streammetadata;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.showTrackInfo(item, info);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
