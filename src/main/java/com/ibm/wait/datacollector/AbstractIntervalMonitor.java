/*
 * Base for monitors that call dumpOnce over and over on their own thread, pausing a configured
 * number of seconds between calls until stop() sets the stop flag.
 */
package com.ibm.wait.datacollector;

import com.ibm.wait.datacollector.config.AgentConfig;
import com.ibm.wait.datacollector.logging.AgentLogger;

import java.nio.file.Path;
import java.util.Properties;

public abstract class AbstractIntervalMonitor extends AbstractMonitor {
  protected final long sleepIntervalInMillis;

  protected AbstractIntervalMonitor(
      Properties properties,
      Path tmpdir,
      String sleepIntervalKey,
      int defaultSleepInterval) {
    super(tmpdir);
    // The property is read in seconds and scaled to milliseconds, so a configured value of 5
    // becomes 5000 ms.
    sleepIntervalInMillis =
        1000L
            * AgentConfig.parseIntProperty(properties, sleepIntervalKey, defaultSleepInterval);
  }

  protected abstract void dumpOnce(long pid, int iter);

  @Override
  public void run() {
    int iter = 0;
    while (!stopFlag.get()) {
      try {
        // iter counts calls from 0 and advances even when dumpOnce throws, so a failed round
        // leaves a gap in the numbering.
        dumpOnce(pid, iter++);
      } catch (Exception ex) {
        AgentLogger.oops("Error in monitor", ex);
      }
      try {
        // stop() interrupts this sleep, so the loop rechecks the flag at once instead of waiting
        // out the interval.
        Thread.sleep(sleepIntervalInMillis);
      } catch (Exception ignored) {
      }
    }
  }
}
