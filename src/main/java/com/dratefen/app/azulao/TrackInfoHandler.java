/*
 * Receives track info for one item and shows it on an Audio155424 screen. It removes dialog 3,
 * clears pendingItem, fills the trackInfo fields, resets the scroll, raises showingTrackInfo,
 * clears currentTask and opens dialog 2.
 */
package com.dratefen.app.azulao;

final class TrackInfoHandler
    implements TrackInfoCallback9
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.getTitle();
        // With null info, artist, album and year become empty strings. Title and description
        // always come from the item, and shoutcast is always empty.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // currentTask is cleared only after all fields are set, just before dialog 2 opens.
        audio.currentTask = null;
        audio.showDialog(2);
    }

    TrackInfoHandler(Audio155424 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    final Audio155424 audio;
    final AudioItem item;
}
