package com.dratefen.app.azulao;

/**
 * The state of the audio player, stored on a playlist and broadcast by the audio service.
 */
public enum PlayerState {
	Preparing, Playing, Paused, Stopped
}
