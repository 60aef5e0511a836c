package com.dratefen.app.azulao;

final class TrackInfoRunnable3
    implements Runnable
{
    final Audio155431 activity;
    final AudioItem item;

    TrackInfoRunnable3(Audio155431 audio155431, AudioItem audioitem)
    {
        activity = audio155431;
        item = audioitem;
    }

    /**
     * Shows the info dialog with only the title and link, cancelling any pending info request
     * first.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio155431.clearTrackInfoFields(activity);
        Audio155431.cancelInfoRequest(activity);
        activity.trackInfoTitle = item.getTitle();
        // Without metadata, the remaining fields are set to empty strings so earlier values are
        // not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoLink = item.getLink();
        Audio155431.updateInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
