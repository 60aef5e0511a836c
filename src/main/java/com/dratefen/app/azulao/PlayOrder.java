package com.dratefen.app.azulao;

/**
 * The order in which a playlist plays its tracks.
 */
public enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
