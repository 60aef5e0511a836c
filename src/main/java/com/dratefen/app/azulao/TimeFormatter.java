/*
 * Formats millisecond positions as minutes and zero-padded seconds for time labels.
 */
package com.dratefen.app.azulao;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as minutes and seconds, "m:ss".
	 */
	static String format(final int milliseconds)
	{
		// Truncates, so 125999 gives 125 seconds, shown as 2:05.
		final int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
