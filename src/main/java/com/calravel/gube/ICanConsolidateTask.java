package com.calravel.gube;

/**
 * A task run on the rendering thread, which may be merged with the next queued task.
 */
public interface ICanConsolidateTask extends Runnable
{
  /**
   * Tries to merge this task with the given next task.
   * <p/>
   * Returns the task to run in place of both, or null if the two tasks cannot be merged.
   */
  ICanConsolidateTask consolidate( ICanConsolidateTask runnable );

  /**
   * Returns true if a frame should be drawn right away after this task has run.
   */
  boolean drawFrameASAP();
}
