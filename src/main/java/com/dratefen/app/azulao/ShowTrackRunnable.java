package com.dratefen.app.azulao;

/**
 * Fills the info dialog from stream metadata, shows it, then requests fuller track info for the
 * same URL.
 */
final class ShowTrackRunnable
    implements Runnable
{
    final Audio155431 activity;
    final AudioItem item;
    final StreamMetadata info;

    ShowTrackRunnable(Audio155431 audio155431, AudioItem audioitem, StreamMetadata streammetadata)
    {
        activity = audio155431;
        item = audioitem;
        info = streammetadata;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio155431.postTrackInfo(activity, item, info);
        Audio155431.updateInfoDialog(activity);
        // The flag is set before dialog 2 is shown. The dialog's cancel and click listeners clear
        // it.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio155431.requestTrackInfo(activity, item.getUrl());
    }
}
