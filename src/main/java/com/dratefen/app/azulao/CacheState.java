package com.dratefen.app.azulao;

/**
 * The state of a track in the download cache.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
