package com.dratefen.app.azulao;

/**
 * Holds the player that PlayerRefreshRunnable refreshes.
 */
final class PlayerController {
    Player player;

    interface Player {
        void expandPlaylist();

        void refreshPlayback();
    }
}
