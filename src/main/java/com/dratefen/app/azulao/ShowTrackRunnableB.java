/*
 * Shows Audio155432's dialog 2 for the given item and metadata. Dialog 3 is removed, then
 * postTrackInfo and prepareTrackInfo run, and showingTrackInfo is set before showDialog(2).
 */
package com.dratefen.app.azulao;

final class ShowTrackRunnableB
    implements Runnable
{
    final Audio155432 activity;
    final AudioItem item;
    final TrackMetadata info;

    ShowTrackRunnableB(Audio155432 audio155432, AudioItem audioitem, TrackMetadata streammetadata)
    {
        activity = audio155432;
        item = audioitem;
        info = streammetadata;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.postTrackInfo(item, info);
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
