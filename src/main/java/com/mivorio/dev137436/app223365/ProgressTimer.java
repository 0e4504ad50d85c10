package com.mivorio.dev137436.app223365;

import android.os.Handler;

/**
 * Runs a screen's runnable on the UI thread every half second between start() and stop(); the
 * screens hand it the runnable that makes the elapsed time blink while paused.
 */
class ProgressTimer implements Runnable
{
	private static final int INTERVAL = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;

	ProgressTimer(Runnable tick)
	{
		this.tick = tick;
	}

	void start()
	{
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop()
	{
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		tick.run();
		handler.postDelayed(this, INTERVAL);
	}
}
