/*
 * Handles the result of a track-info lookup for one item. It closes dialog 3 and the progress
 * indicator, fills the player's trackInfo fields, clears the pending item and opens dialog 2.
 */
package com.dratefen.app.azulao;

final class AudioPlayerATrackInfoCallback implements TrackInfoCallback9 {
    final Audio155437 player;
    final AudioItem item;

    AudioPlayerATrackInfoCallback(Audio155437 p, AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.hideProgress();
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
        Audio155437.clearPendingTrackItem(player);
        player.showingTrackInfo = true;
        Audio155437.resetTrackInfoScroll(player);
        player.showDialog(2);
    }
}
