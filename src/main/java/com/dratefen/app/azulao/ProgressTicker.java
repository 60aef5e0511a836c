package com.dratefen.app.azulao;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its callback on the main thread every half second between start and stop. The screens
 * give it a callback that flips the current time label, so that the label blinks while paused.
 */
final class ProgressTicker implements Runnable {
	static final long PERIOD_MILLIS = 500;

	final Runnable callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	ProgressTicker(final Runnable callback)
	{
		this.callback = callback;
	}

	/**
	 * Starts the ticks, once; the first comes after one period.
	 */
	void start()
	{
		handler.removeCallbacks(this);
		handler.postDelayed(this, PERIOD_MILLIS);
	}

	/**
	 * Stops the ticks; the caller shows the label again.
	 */
	void stop()
	{
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		callback.run();
		handler.postDelayed(this, PERIOD_MILLIS);
	}
}
