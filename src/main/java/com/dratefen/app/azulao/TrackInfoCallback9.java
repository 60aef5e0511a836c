package com.dratefen.app.azulao;

/**
 * Gets the track info that a metadata task read, on the main thread.
 */
interface TrackInfoCallback9 {

	void onTrackInfo(TrackInfo info);
}
