package com.calravel.gube.util;

/**
 * <P>
 * Stopwatch like class to measure the time spent painting or animating.
 */
public interface IStopWatch {

	/**
	 * Elapsed milliseconds, including any starting offset passed to start.
	 */
	public abstract long getElapsedTime();

	public abstract boolean hasStarted();

	/**
	 * Starts the watch to measure a certain period, where we already may have
	 * measured a certain period already.
	 * 
	 * @param startingAt
	 *            the resolution is in milliseconds.
	 */
	public abstract void start(long startingAt);

	/**
	 * Stops the watch.
	 */
	public abstract void stop();

	/**
	 * Resets the stopwatch to initial values.
	 */
	public abstract void reset();

	/**
	 * Pause the watch.
	 */
	public abstract void pause();

	/**
	 * Resume the watch after a pause. If has not been started or is not paused,
	 * this command has no effect.
	 */
	public abstract void resume();

}
