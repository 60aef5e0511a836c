package com.dratefen.app.azulao;

import android.graphics.Color;

final class ColorParser {
	private ColorParser()
	{
	}

	/**
	 * Parses "#rrggbb" or "#aarrggbb"; throws IllegalArgumentException for anything else.
	 */
	static int parseColor(final String color)
	{
		return Color.parseColor(color);
	}
}
