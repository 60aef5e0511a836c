package com.dratefen.app.azulao;

final class TrackInfoRunnable155437 implements Runnable {
    final Audio155437 player;
    final AudioItem item;
    final TrackMetadata metadata;

    TrackInfoRunnable155437(Audio155437 p, AudioItem i, TrackMetadata m) {
        player = p;
        item = i;
        metadata = m;
    }

    /**
     * Closes dialog 3 and opens dialog 2 with the item and the stream's status page.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        Audio155437.resetTrackInfoScroll(player);
        Audio155437.fillTrackInfo(player, item, metadata);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
