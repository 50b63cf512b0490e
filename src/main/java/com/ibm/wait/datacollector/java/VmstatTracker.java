/*
 * Records vmstat output into vmstat.txt in the staging directory until stopped. Each round runs
 * vmstat for numSamples reports at the configured interval, writes an ITER header with a GMT
 * timestamp, copies the command's merged output into the file, then waits for the process before
 * the next round starts.
 */
package com.ibm.wait.datacollector.java;

import com.ibm.wait.datacollector.AbstractScriptBasedMonitor;
import com.ibm.wait.datacollector.config.AgentConfig;
import com.ibm.wait.datacollector.logging.AgentLogger;
import com.ibm.wait.io.Copier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

public class VmstatTracker extends AbstractScriptBasedMonitor {
  private final DateFormat dateFormat;
  protected final int numSamples = 10;
  protected final int sleepIntervalInSeconds;

  public VmstatTracker(Properties properties, Path tmpdir) {
    this(properties, tmpdir, AgentConfig.VMSTAT_SLEEP_INTERVAL_KEY,
        AgentConfig.Defaults.VMSTAT_SLEEP_INTERVAL_IN_SECONDS);
  }

  protected VmstatTracker(Properties properties, Path tmpdir, String sleepIntervalKey,
      int defaultSleepInterval) {
    super(tmpdir);
    sleepIntervalInSeconds = AgentConfig.parseIntProperty(properties, sleepIntervalKey,
        defaultSleepInterval);
    // The nine S letters print milliseconds zero-padded to nine digits, so 123 ms becomes
    // 000000123.
    dateFormat = new SimpleDateFormat("yyyMMdd HH:mm:ss:SSSSSSSSS");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  @Override
  public void run() {
    PrintStream stream = null;
    try {
      int iter = 0;
      File vmstatFile = createFile("vmstat.txt");
      stream = new PrintStream(new BufferedOutputStream(new FileOutputStream(vmstatFile)));
      // The flag is checked only between rounds, and a round lasts as long as vmstat runs, roughly
      // numSamples reports spaced by sleepIntervalInSeconds.
      while (!stopFlag.get()) {
        Process process = null;
        try {
          process = new ProcessBuilder()
              .command("vmstat", Integer.toString(sleepIntervalInSeconds), Integer.toString(numSamples))
              .redirectErrorStream(true)
              .start();
          try {
            writeHeader(iter++, stream);
            Copier.copyToOutputStream(process.getInputStream(), stream, Integer.MAX_VALUE);
          } catch (Exception ex) {
            AgentLogger.oops("Error writing vmstat data", ex);
          } finally {
            // Flushing after each round puts completed rounds on disk even if a later round fails.
            stream.flush();
          }
        } catch (Exception ex) {
          AgentLogger.oops("Error creating vmstat subprocess", ex);
          // Pauses before trying again, so a missing vmstat does not spin.
          Thread.sleep(1000L * sleepIntervalInSeconds);
        } finally {
          if (process != null) {
            // waitFor blocks until vmstat exits, so rounds never overlap.
            process.waitFor();
            process.destroy();
          }
        }
      }
    } catch (Exception ex) {
      AgentLogger.oops("Error setting up vmstat", ex);
    } finally {
      if (stream != null) {
        stream.close();
      }
    }
  }

  protected void writeHeader(int iter, PrintStream stream) {
    // The OS line is always Linux, whatever the host.
    stream.println("OS: Linux");
    stream.print("Reporting granularity: ");
    stream.print(sleepIntervalInSeconds);
    stream.println(" seconds");
    stream.print("ITER_");
    stream.println(iter);
    stream.print("Time: ");
    stream.println(dateFormat.format(System.currentTimeMillis()));
  }
}
