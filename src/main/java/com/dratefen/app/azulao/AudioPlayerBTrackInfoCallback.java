/*
 * Handles the result of a track-info lookup for one item. It closes dialog 3 and the refresh
 * progress, fills the player's trackInfo fields, prepares the info and opens dialog 2.
 */
package com.dratefen.app.azulao;

final class AudioPlayerBTrackInfoCallback implements TrackInfoCallback9 {
    final Audio155439 player;
    final AudioItem item;

    AudioPlayerBTrackInfoCallback(Audio155439 p, AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.hideRefreshProgress();
        player.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year, but the title and description still come
        // from the item.
        if (info != null) {
            player.trackInfoArtist = info.getArtist();
            player.trackInfoAlbum = info.getAlbum();
            player.trackInfoYear = info.getYear();
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // Shoutcast is always empty on this path.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        player.prepareTrackInfo();
        player.showingTrackInfo = true;
        player.resetTrackInfoScroll();
        player.showDialog(2);
    }
}
