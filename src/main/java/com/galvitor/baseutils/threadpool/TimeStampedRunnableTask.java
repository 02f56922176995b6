package com.galvitor.baseutils.threadpool;

/**
 * A task that knows when its work arrived, so a pool can tell how long it has waited.
 */
public interface TimeStampedRunnableTask extends Runnable {
  /**
   * Arrival time in milliseconds since the epoch.
   */
  long arrTime();
}
