/*
 * Java agent entry point that runs before the application's main. It loads agent.properties from
 * the context class loader, creates a waitData temporary staging directory, and starts the
 * in-process stack dumper and the vmstat tracker on that directory. A daemon thread then waits 30
 * seconds, stops each monitor in turn, and passes the directory to Uploader, printing the upload
 * output to standard error.
 */
package com.ibm.wait.datacollector.java;

import com.ibm.wait.datacollector.AbstractMonitor;
import com.ibm.wait.datacollector.config.AgentConfig;
import com.ibm.wait.datacollector.logging.AgentLogger;
import com.ibm.wait.stacks.uploader.Uploader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class JavaStackCollectorAgent {
  public static void premain(String agentArgument, Instrumentation instrumentation) {
    AgentLogger.getLogger().info("stack-collector agent initializing");

    final Properties props = new Properties();
    try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(AgentConfig.PROPERTY_FILE)) {
      // If the resource is missing, the stream is null and load throws; the error is logged and
      // the empty properties make every monitor use its defaults.
      props.load(in);
    } catch (Exception ex) {
      AgentLogger.oops("Error loading agent properties", ex);
    }

    Path createdTmpdir = null;
    try {
      createdTmpdir = Files.createTempDirectory("waitData");
    } catch (Exception ex) {
      AgentLogger.oops("Error creating staging directory", ex);
    }

    // Without a staging directory no monitor is started and nothing is uploaded.
    if (createdTmpdir != null) {
      final Path tmpdir = createdTmpdir;
      final List<AbstractMonitor> monitors = new ArrayList<AbstractMonitor>();

      System.err.println("Files stored in " + tmpdir);

      monitors.add(new InProcessStackDumper(props, tmpdir).start());

      monitors.add(new VmstatTracker(props, tmpdir).start());

      // After 30 seconds, stop all monitors and upload the collected data
      Thread stopper = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(30000);
          } catch (Exception ex) {
          }

          System.err.println("STOPPING@@@@@@@@@@@@@@@@@@@@@@@");

          for (AbstractMonitor m : monitors) {
            // Each stop() blocks until that monitor's run has returned, so the upload starts only
            // after every monitor has finished writing.
            m.stop();
          }

          System.err.println("UPLOADING@@@@@@@@@@@@@@@@@@@@@@@");

          try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
              Uploader.upload(tmpdir.toFile(),out);
            } finally {
              out.close();
              System.err.println(out.toString());
            }
          } catch (Exception ex) {
            AgentLogger.oops("Error uploading", ex);
          }

          System.err.println("DONE@@@@@@@@@@@@@@@@@@@@@@@");
        }
      });
      // As a daemon the stopper does not keep the JVM alive, so if the application exits within 30
      // seconds no upload happens.
      stopper.setDaemon(true);
      stopper.start();
    }
  }
}
