/*
 * Receives the track info result for one item and fills Audio155431's info fields before showing
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * result, or become empty strings when it is null. The shoutcast text is always cleared, the
 * scroll offset is reset to 0, and dialog 3 is removed first.
 */
package com.dratefen.app.azulao;

final class TrackInfoCallback6
    implements TrackInfoCallback9
{
    final Audio155431 activity;
    final AudioItem item;

    TrackInfoCallback6(Audio155431 audio155431, AudioItem audioitem)
    {
        activity = audio155431;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // Clearing pendingItem here, and currentTask below, marks the request as finished, so a
        // later TaskCancelListener2 cancel finds no task to cancel.
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // ScrollToPositionRunnable3 scrolls to trackInfoScrollY, so a reset to 0 makes the new
        // dialog open at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The request is cleared before the dialog is shown.
        activity.currentTask = null;
        activity.showDialog(2);
    }
}
