package com.torneno.common;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A timer task that runs execute() and then schedules a fresh copy of itself (a TimerTask runs at
 * most once) on the same timer after getNextExecutionDelayMs(). An error in execute() is logged and
 * does not stop the rescheduling; a cancelled timer does.
 */
public abstract class ReschedulingTimerTask extends TimerTask {
  private final Timer timer;

  protected ReschedulingTimerTask(Timer timer) {
    this.timer = timer;
  }

  /**
   * For the copy made by reinstantiate(): it runs on the same timer.
   */
  protected ReschedulingTimerTask(ReschedulingTimerTask rhs) {
    this.timer = rhs.timer;
  }

  protected abstract Logger getLogger();

  protected abstract String getTimerTaskName();

  protected abstract boolean skipExecution();

  /**
   * Must not be negative: Timer.schedule refuses a negative delay with IllegalArgumentException.
   */
  protected abstract long getNextExecutionDelayMs();

  /**
   * Runs that take at least this long are logged at info level, shorter ones at debug level.
   */
  protected abstract long getLogExecutionTimeAtInfoThresholdMs();

  protected abstract void execute() throws Exception;

  /**
   * Returns the task to run next time.
   */
  protected abstract ReschedulingTimerTask reinstantiate();

  @Override
  public void run() {
    Logger log = getLogger();
    // Throwable is caught, Errors too, and a failing skipExecution() is handled like a failing
    // run.
    try {
      if (skipExecution()) {
        if (log.isDebugEnabled()) {
          log.debug("[" + getTimerTaskName() + "] Execution skipped");
        }
      } else {
        long start = System.currentTimeMillis();
        execute();
        long timeMs = System.currentTimeMillis() - start;
        // Example: with a threshold of 1000, a 1000 ms run logs at info and a 999 ms run at debug.
        if (timeMs >= getLogExecutionTimeAtInfoThresholdMs()) {
          log.info("[" + getTimerTaskName() + "] Executed in " + timeMs + " ms");
        } else if (log.isDebugEnabled()) {
          log.debug("[" + getTimerTaskName() + "] Executed in " + timeMs + " ms");
        }
      }
    } catch (Throwable t) {
      log.error("[" + getTimerTaskName() + "] Error during execution of " + this, t);
    } finally {
      // In finally so the next run is scheduled whether this one was skipped, succeeded or failed.
      reschedule();
    }
  }

  private void reschedule() {
    long delayMs = getNextExecutionDelayMs();
    try {
      // reinstantiate() must return a new task: scheduling this one again throws
      // IllegalStateException, which is taken for a cancelled timer.
      timer.schedule(reinstantiate(), delayMs);
    } catch (IllegalStateException e) {
      // the timer has been cancelled (or its thread has died): nothing more runs
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("[" + getTimerTaskName() + "] Not rescheduled, the timer is cancelled: " + e.getMessage());
      }
      return;
    }
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("[" + getTimerTaskName() + "] Next execution in " + delayMs + " ms");
    }
  }
}
