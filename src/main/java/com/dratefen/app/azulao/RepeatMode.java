package com.dratefen.app.azulao;

/**
 * What a playlist plays after a track: the next one, the same one, or from the start after the last.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
