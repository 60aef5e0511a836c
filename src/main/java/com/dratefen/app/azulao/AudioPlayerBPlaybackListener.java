/*
 * Receives the outcome of a metadata load for one item. A result is passed with the item to
 * applyMetadata. Error codes -1 and -3 store the failing URL in lastHtml, and other codes are
 * ignored.
 */
package com.dratefen.app.azulao;

final class AudioPlayerBPlaybackListener implements AdLoadListener {
    final Audio155439 player;
    final AudioItem item;

    AudioPlayerBPlaybackListener(Audio155439 p, AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void onAdResult(TrackMetadata result) {
        player.applyMetadata(item, result);
    }

    @Override
    public final void onAdError(String url, int code) {
        String msg = "onError: " + code + " for: " + url;
        switch (code) {
            case -3:
            case -1:
                player.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
