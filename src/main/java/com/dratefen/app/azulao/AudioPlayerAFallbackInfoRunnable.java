package com.dratefen.app.azulao;

final class AudioPlayerAFallbackInfoRunnable implements Runnable {
    final Audio155437 player;
    final AudioItem item;

    AudioPlayerAFallbackInfoRunnable(Audio155437 p, AudioItem i) {
        player = p;
        item = i;
    }

    /**
     * Opens dialog 2 with only the item's title and description; artist, album, year and shoutcast are
     * always empty here.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        player.hideProgress();
        Audio155437.resetTrackInfoScroll(player);
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        Audio155437.clearPendingTrackItem(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
