/*
 * Works on its owner controller's player, expanding the playlist first and then refreshing
 * playback, in that order.
 */
package com.dratefen.app.azulao;

final class PlayerRefreshRunnable
        implements Runnable {
    final PlayerController owner;

    PlayerRefreshRunnable(PlayerController controller) {
        owner = controller;
    }

    @Override
    public final void run() {
        owner.player.expandPlaylist();
        owner.player.refreshPlayback();
    }
}
