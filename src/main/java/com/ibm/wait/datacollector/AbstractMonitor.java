/*
 * Holds the setup shared by background monitors: the process id, a per-process directory PID_<pid>
 * under the staging directory, and a daemon thread that runs the subclass's run(). start() must be
 * called before stop(). stop() sets stopFlag, interrupts the thread and blocks on the stopped
 * semaphore until run() has returned.
 */
package com.ibm.wait.datacollector;

import com.ibm.wait.datacollector.logging.AgentLogger;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractMonitor implements Runnable {
  private final Path tmpdir;
  protected final File pidDir;
  protected final long pid;
  protected Thread thread;
  protected AtomicBoolean stopFlag = new AtomicBoolean();
  protected Semaphore stopped = new Semaphore(0);

  protected AbstractMonitor(Path tmpdir) {
    this.tmpdir = tmpdir;

    // If the id lookup fails the pid stays 0, so per-process files go under PID_0.
    long pid = 0L;
    try {
      pid = getPid();
    } catch (Exception ex) {
      AgentLogger.oops("Error finding process id", ex);
    }
    this.pid = pid;

    pidDir = new File(tmpdir.toFile(), "PID_" + pid);
    try {
      pidDir.mkdir();
    } catch (Exception ex) {
      AgentLogger.oops("Error creating pidDir", ex);
    }
  }

  public AbstractMonitor start() {
    // The wrapper releases stopped when run ends, so stop() waits for the monitor to finish.
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          AbstractMonitor.this.run();
        } finally {
          stopped.release();
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return this;
  }

  public void stop() {
    stopFlag.set(true);
    thread.interrupt();
    try {
      // Blocks until the wrapper in start() releases its single permit, which it does even when
      // run() throws.
      stopped.acquire();
    } catch (Exception ex) {
    }
  }

  protected File createFile(String name) {
    return new File(tmpdir.toFile(), name);
  }

  protected File createFileForProcess(String name) {
    return new File(pidDir, name);
  }

  public static long getPid() {
    String processName = ManagementFactory.getRuntimeMXBean().getName();
    // Relies on the runtime name having the form pid@host; the part before the first @ is parsed,
    // so any other form throws NumberFormatException.
    return Long.parseLong(processName.split("@")[0]);
  }
}
