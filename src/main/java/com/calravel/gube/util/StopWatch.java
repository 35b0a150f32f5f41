/*
 * Measures elapsed wall time in milliseconds from SystemClock.uptimeMillis, leaving out paused
 * intervals. A public instance owns a second, private StopWatch that times the current pause;
 * resume adds that pause to a running total, which getElapsedTime subtracts. Pausing or resuming
 * does nothing unless the watch is running.
 */
package com.calravel.gube.util;

import android.os.SystemClock;

/**
 * <P>
 * Stopwatch like class to measure the time spent painting or animating.
 */
public final class StopWatch implements IStopWatch {

	private long mStartTime;
	private long mStopTime;
	private long mPauseTime;
	private boolean mRunning;

	/**
	 * The pause timer is null for the inner watch, so the inner watch cannot pause.
	 */
	private final StopWatch mMeasurePauses;

	/**
	 * Default constructor.
	 */
	public StopWatch() {
		this.mStartTime = -1;
		this.mStopTime = -1;
		this.mPauseTime = 0;
		this.mRunning = false;
		this.mMeasurePauses = new StopWatch(null);
	}

	private StopWatch(StopWatch measurePauses) {
		this.mStartTime = -1;
		this.mStopTime = -1;
		this.mPauseTime = 0;
		this.mRunning = false;
		this.mMeasurePauses = measurePauses;
	}

	/**
	 * @see com.calravel.gube.util.IStopWatch#start(long)
	 */
	@Override
	public final synchronized void start(long startingAt) {
		// Backdating the start makes elapsed time begin at startingAt. Example: start(5000), then
		// 2000 ms later it reads 7000.
		this.mStartTime = SystemClock.uptimeMillis() - startingAt;
		this.mStopTime = -1;
		this.mRunning = true;
		// Only the outer watch clears its pause history; a new start never carries over earlier
		// pauses.
		if (this.mMeasurePauses != null) {
			this.mMeasurePauses.reset();
			this.mPauseTime = 0;
		}
	}

	/**
	 * @see com.calravel.gube.util.IStopWatch#stop()
	 */
	@Override
	public final synchronized void stop() {
		this.mStopTime = SystemClock.uptimeMillis();
		this.mRunning = false;
	}

	/**
	 * @see com.calravel.gube.util.IStopWatch#reset()
	 */
	@Override
	public final synchronized void reset() {
		// Turn off timer & stop timing:
		this.mStartTime = -1;
		this.mStopTime = -1;
		this.mRunning = false;
		if (this.mMeasurePauses != null) {
			this.mMeasurePauses.reset();
			this.mPauseTime = 0;
		}
	}

	/**
	 * @see com.calravel.gube.util.IStopWatch#pause()
	 */
	@Override
	public final synchronized void pause() {
		// A second pause while one is in progress is ignored, so the start of the first pause is
		// kept.
		if (hasStarted() && !hasPaused()) {
			this.mMeasurePauses.start(0);
		}
	}

	/**
	 * @see com.calravel.gube.util.IStopWatch#resume()
	 */
	@Override
	public final synchronized void resume() {
		if (hasStarted() && hasPaused()) {
			this.mMeasurePauses.stop();
			// Example: run 1000 ms, pause 300 ms, resume, then run 500 ms; mPauseTime becomes 300
			// and the elapsed time reads 1500.
			this.mPauseTime += this.mMeasurePauses.getElapsedTime();
		}
	}

	/**
	 * @see com.calravel.gube.util.IStopWatch#hasStarted()
	 */
	@Override
	public final synchronized boolean hasStarted() {
		return this.mRunning;
	}

	/**
	 * @see com.calravel.gube.util.IStopWatch#getElapsedTime()
	 */
	@Override
	public final synchronized long getElapsedTime() {
		long rv;

		if (this.mRunning) {
			// A pause still in progress is not subtracted until resume adds it to mPauseTime.
			rv = SystemClock.uptimeMillis() - this.mStartTime - this.mPauseTime;
		} else {
			// Before start or after reset both times are -1, which gives 0 when there were no
			// pauses.
			rv = this.mStopTime - this.mStartTime - this.mPauseTime;
		}

		return rv;
	}

	private final synchronized boolean hasPaused() {
		return (this.mMeasurePauses == null) ? false : this.mMeasurePauses.hasStarted();
	}

}
