/*
 * Shows Audio155431's dialog 2 for one item without a metadata lookup. Only title and description
 * are taken from the item, and every other info field is set to an empty string.
 */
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
     * Shows the info dialog with only the title and link, clearing any pending info request
     * first.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        // With currentTask null, a later cancel through TaskCancelListener2 has nothing to cancel
        // and leaves dialog 3 alone.
        activity.currentTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Reset so that ScrollToPositionRunnable3, which scrolls to this value, puts the new text
        // at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
