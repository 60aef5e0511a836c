/*
 * Receives the outcome of a metadata load for one item. A result is passed with the item to
 * deliverTrackInfo. Error codes -1 and -3 store the failing URL in lastBad7Html, and other codes
 * are ignored.
 */
package com.dratefen.app.azulao;

final class AudioPlayerAPlaybackListener implements AdLoadListener {
    final Audio155437 player;
    final AudioItem item;

    AudioPlayerAPlaybackListener(Audio155437 p, AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void onAdResult(TrackMetadata result) {
        Audio155437.deliverTrackInfo(player, item, result);
    }

    @Override
    public final void onAdError(String url, int code) {
        String msg = "onError: " + code + " for: " + url;
        switch (code) {
            case -3:
            case -1:
                player.lastBad7Html = url;
                break;
            default:
                break;
        }
    }
}
