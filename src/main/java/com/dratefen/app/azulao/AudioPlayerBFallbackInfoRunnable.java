package com.dratefen.app.azulao;

final class AudioPlayerBFallbackInfoRunnable implements Runnable {
    final Audio155439 player;
    final AudioItem item;

    AudioPlayerBFallbackInfoRunnable(Audio155439 p, AudioItem i) {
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
        player.hideRefreshProgress();
        player.resetTrackInfoScroll();
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        player.prepareTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
