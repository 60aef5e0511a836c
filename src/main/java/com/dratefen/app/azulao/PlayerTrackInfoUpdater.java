package com.dratefen.app.azulao;

/**
 * Shows dialog 2 with only the item's title and link. All other track fields are left empty.
 */
final class PlayerTrackInfoUpdater
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        // Here the task is cleared right after the item, before the new fields and the flag are
        // set.
        audio.infoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    PlayerTrackInfoUpdater(Audio155425 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    final Audio155425 audio;
    final AudioItem item;
}
