package com.dratefen.app.azulao;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's preferences for remote tracks.
 */
final class PodcastPreferences {
	static final String KEY_STREAM_TYPE = "stream_type";

	private PodcastPreferences()
	{
	}

	/**
	 * How remote tracks are played, STREAM unless the preferences say otherwise.
	 */
	static StreamType getStreamType(final Context context)
	{
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
	}
}
