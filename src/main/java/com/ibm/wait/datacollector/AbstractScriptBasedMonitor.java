/*
 * Adds to AbstractMonitor a way to copy a subprocess's output stream to a print stream on a
 * separate daemon thread while the caller waits.
 */
package com.ibm.wait.datacollector;

import com.ibm.wait.datacollector.logging.AgentLogger;
import com.ibm.wait.io.Copier;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

public abstract class AbstractScriptBasedMonitor extends AbstractMonitor {
  protected AbstractScriptBasedMonitor(Path tmpdir) {
    super(tmpdir);
  }

  public void drain(final InputStream os, final PrintStream err) {
    final CountDownLatch latch = new CountDownLatch(1);
    Thread drainer = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Copier.copyToOutputStream(os, err, Integer.MAX_VALUE);
        } catch (Exception ex) {
          AgentLogger.oops("Error draining subprocess output stream", ex);
        } finally {
          try {
            os.close();
          } catch (Exception e) {
            AgentLogger.oops("Error draining subprocess output stream", e);
          }
        }
        // Counted down after the stream is closed, whether the copy succeeded or failed, so the
        // waiting caller is released in both cases.
        latch.countDown();
      }
    });
    drainer.setDaemon(true);
    drainer.start();
    try {
      // Blocks until the copy ends, normally when the subprocess closes its output; an interrupt
      // ends the wait early and leaves the drainer running.
      latch.await();
    } catch (Exception ex) {
    }
  }
}
