package com.dratefen.app.azulao;

/**
 * Stand-in for the analytics service, which is not rebuilt: it collects nothing.
 */
final class Analytics {
	private Analytics()
	{
	}

	static void initAnalytics()
	{
	}
}
