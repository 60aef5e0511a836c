package com.dratefen.app.azulao;

/**
 * Fills the info dialog from stream metadata, shows it, then requests fuller track info for the
 * same URL.
 */
final class ShowTrackRunnableB
    implements Runnable
{
    final Audio155432 activity;
    final AudioItem item;
    final StreamMetadata info;

    ShowTrackRunnableB(Audio155432 audio155432, AudioItem audioitem, StreamMetadata streammetadata)
    {
        activity = audio155432;
        item = audioitem;
        info = streammetadata;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio155432.postTrackInfo(activity, item, info);
        Audio155432.updateInfoDialog(activity);
        // The flag is set before dialog 2 is shown. The dialog's cancel and click listeners clear
        // it.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio155432.requestTrackInfo(activity, item.getUrl());
    }
}
