/*
 * Listens for the metadata load of one item on Audio155431. A result goes to postTrackInfo
 * together with that item, and an error keeps its source string only for codes -3 and -1.
 */
package com.dratefen.app.azulao;

final class TrackLoadCallback2
    implements AdLoadListener
{
    final Audio155431 activity;
    final AudioItem item;

    TrackLoadCallback2(Audio155431 audio155431, AudioItem audioitem)
    {
        activity = audio155431;
        item = audioitem;
    }

    @Override
    public final void onAdError(String source, int errorType)
    {
        // Codes -3 and -1 store the string in lastBadHtml. -2 and all other codes are ignored.
        switch (errorType)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = source;
            return;
        }
    }

    @Override
    public final void onAdResult(TrackMetadata streammetadata)
    {
        // The item captured at construction is paired with the metadata, so the result stays tied
        // to the item that was requested.
        activity.postTrackInfo(item, streammetadata);
    }
}
