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
        Audio155425.clearTrackInfoState(audio);
        // Here state is saved right after clearing, before the new fields and the flag are set.
        Audio155425.saveTrackInfoState(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoLink = item.getLink();
        Audio155425.refreshTrackInfoViews(audio);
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
