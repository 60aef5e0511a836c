package com.dratefen.app.azulao;

final class AudioPlayerBTrackLoadRunnable implements Runnable {
    final Audio155439 player;
    final AudioItem item;
    final TrackMetadata result;

    AudioPlayerBTrackLoadRunnable(Audio155439 p, AudioItem i, TrackMetadata r) {
        player = p;
        item = i;
        result = r;
    }

    /**
     * Metadata is applied before prepareTrackInfo so that dialog 2 shows the new values; the title
     * comes from the item URI afterwards.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        player.setTrackInfo(item, result);
        player.prepareTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
        player.setTrackTitle(item.getUri());
    }
}
