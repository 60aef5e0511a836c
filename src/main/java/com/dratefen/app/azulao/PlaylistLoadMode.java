package com.dratefen.app.azulao;

/**
 * How a playlist is loaded.
 */
public enum PlaylistLoadMode {
	AUTOMATIC
}
