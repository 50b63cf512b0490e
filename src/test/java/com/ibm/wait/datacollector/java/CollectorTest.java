/*
 * Tests the Java data collector against the JVM running the tests. premain and the script-based
 * dumper run with System.err captured, and the tests poll that text or the staging folder for up
 * to about 30 seconds. Further tests check integer property parsing, the text of one thread in an
 * in-process dump, and that stop waits until a monitor's run has ended. The last test starts this
 * class's main in a child JVM whose PATH finds no vmstat and counts how often the tracker retries.
 */
package com.ibm.wait.datacollector.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.wait.datacollector.AbstractMonitor;
import com.ibm.wait.datacollector.config.AgentConfig;
import com.ibm.wait.io.Copier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CollectorTest {

  /** Runs action with System.err captured until the output matches pattern; returns the match. */
  private static Matcher captureErrUntil(Pattern pattern, Runnable action) throws Exception {
    // System.err is replaced before the action runs, so its earliest output is caught, and
    // restored in finally, even on a timeout. The wait is bounded by 300 tries of 100 ms each,
    // about 30 seconds.
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Autoflush makes text printed by other threads reach captured as each line is written.
    System.setErr(new PrintStream(captured, true));
    try {
      action.run();
      for (int i = 0; i < 300; i++) {
        // The whole capture is matched again on every pass, so a match that arrives across several
        // writes is still found.
        Matcher m = pattern.matcher(captured.toString());
        if (m.find()) {
          return m;
        }
        Thread.sleep(100);
      }
      throw new AssertionError("no " + pattern + " in: " + captured);
    } finally {
      System.setErr(err);
    }
  }

  private static String waitForFile(File file, String text) throws Exception {
    // A file is accepted only once it exists and holds text, so a dump still being written is read
    // again later. The bound is the same 30 seconds as captureErrUntil.
    for (int i = 0; i < 300; i++) {
      if (file.exists()) {
        String content = new String(Files.readAllBytes(file.toPath()));
        if (content.contains(text)) {
          return content;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError(file + " never held " + text);
  }

  @Test
  public void agentPremainFillsItsStagingFolder() throws Exception {
    Matcher m = captureErrUntil(Pattern.compile("Files stored in (\\S+)"), new Runnable() {
      @Override
      public void run() {
        // Both arguments are null; the test relies on premain still naming its staging folder on
        // System.err.
        JavaStackCollectorAgent.premain(null, null);
      }
    });
    File staging = new File(m.group(1));
    long pid = AbstractMonitor.getPid();
    // With pid 1234 this waits for staging/PID_1234/sunDump.1234.ITER_0.txt to contain the quoted
    // name of the main thread.
    String dump = waitForFile(new File(staging, "PID_" + pid + "/sunDump." + pid + ".ITER_0.txt"), "\"main\"");
    assertTrue(dump, dump.contains("Full thread dump"));
    String vmstat = waitForFile(new File(staging, "vmstat.txt"), "ITER_0");
    // The header is matched exactly, so a change to any of these lines or their order fails the
    // test, and the expected first line assumes a Linux host.
    assertTrue(vmstat, vmstat.startsWith("OS: Linux\nReporting granularity: 1 seconds\nITER_0\nTime: "));
  }

  @Test
  public void scriptBasedStackDumperRunsItsScriptOnThisJvm() throws Exception {
    final File staging = Files.createTempDirectory("scriptStaging").toFile();
    Matcher m = captureErrUntil(Pattern.compile("wrote (\\S+sunDump\\.\\d+\\.ITER_0\\.txt)"), new Runnable() {
      @Override
      public void run() {
        // The dumper's "wrote" line on System.err gives the path of its first dump.
        new ScriptBasedStackDumper(staging.toPath()).start();
      }
    });
    String dump = new String(Files.readAllBytes(new File(m.group(1)).toPath()));
    // A frame from the collector's own classes shows that the script dumped this JVM's threads.
    assertTrue(dump, dump.contains("com.ibm.wait.datacollector.AbstractScriptBasedMonitor.drain"));
  }

  @Test
  public void parseIntPropertyFallsBackToTheDefault() {
    Properties props = new Properties();
    props.setProperty("good", "7");
    props.setProperty("bad", "seven");
    // Three cases: a numeric value is parsed (7), a missing key gives the default, and a
    // non-numeric value also gives the default instead of throwing.
    assertEquals(7, AgentConfig.parseIntProperty(props, "good", 5));
    assertEquals(5, AgentConfig.parseIntProperty(props, "missing", 5));
    assertEquals(5, AgentConfig.parseIntProperty(props, "bad", 5));
  }

  @Test
  public void dumpShowsTheLockAThreadWaitsOnAndTheOneItHolds() throws Exception {
    final Object held = new Object();
    final Object wanted = new Object();
    Thread holder = new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (held) {
          synchronized (wanted) {
          }
        }
      }
    }, "holder");
    // This thread takes wanted before starting holder, which locks held and then blocks on wanted.
    // Polling until BLOCKED makes the ThreadInfo show both the lock held and the lock awaited.
    synchronized (wanted) {
      holder.start();
      while (holder.getState() != Thread.State.BLOCKED) {
        Thread.sleep(10);
      }
      // Passing true for locked monitors and synchronizers is what lets the dump print the
      // "locked" and "Locked ownable synchronizers" lines.
      ThreadInfo info =
          ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {holder.getId()}, true, true)[0];
      StringWriter out = new StringWriter();
      PrintWriter writer = new PrintWriter(out);
      new InProcessStackDumper(new Properties(), Files.createTempDirectory("dumper")).writeOneThread(info, writer);
      writer.flush();
      // Lock ids are System.identityHashCode values, so each run builds the expected text from the
      // same objects.
      String expected = "\"holder\" daemon prio=5 tid=" + holder.getId() + " nid=0 blocked\n"
          + "  java.lang.Thread.State: BLOCKED\n"
          + "      - waiting to lock <" + System.identityHashCode(wanted) + "> (a java.lang.Object)\n"
          + "      - locked <" + System.identityHashCode(held) + "> (a java.lang.Object)\n"
          + "      at ";
      assertTrue(out.toString(), out.toString().startsWith(expected));
      // The stack must include a frame of this class's anonymous Runnable.
      assertTrue(out.toString(), out.toString().contains(CollectorTest.class.getName() + "$"));
      assertTrue(out.toString(), out.toString().endsWith("  Locked ownable synchronizers:\n      - None\n\n\n"));
    }
    // Joining only after the synchronized block lets holder get wanted and finish.
    holder.join();
  }

  @Test
  public void stopWaitsForAMonitorThatIsStillWriting() throws Exception {
    final CountDownLatch started = new CountDownLatch(1);
    final AtomicBoolean finished = new AtomicBoolean();
    // run sleeps 60 s until stop interrupts it, then keeps running another 500 ms. finished being
    // true afterwards shows that stop returned only after run ended.
    AbstractMonitor monitor = new AbstractMonitor(Files.createTempDirectory("monitor")) {
      @Override
      public void run() {
        started.countDown();
        try {
          Thread.sleep(60000);
        } catch (InterruptedException ex) {
        }
        // Still writing for a while after stop() has interrupted the sleep.
        try {
          Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
        finished.set(true);
      }
    };
    monitor.start();
    // Waiting on the latch makes sure run is already sleeping before stop is called.
    started.await();
    monitor.stop();
    assertTrue(finished.get());
  }

  /** The JVM that vmstatTrackerPausesWhenVmstatIsMissing starts: a VmstatTracker for 2 s. */
  public static void main(String[] args) throws Exception {
    // Runs in the child JVM that vmstatTrackerPausesWhenVmstatIsMissing launches, with that test's
    // PATH.
    new VmstatTracker(new Properties(), Files.createTempDirectory("vmstat")).start();
    Thread.sleep(2000);
  }

  @Test
  public void vmstatTrackerPausesWhenVmstatIsMissing() throws Exception {
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), CollectorTest.class.getName()).redirectErrorStream(true);
    // A PATH naming a directory that does not exist means the vmstat command cannot be found.
    builder.environment().put("PATH", "/nonexistent");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads the child's merged output until it exits after its two-second sleep.
    Copier.copyToOutputStream(builder.start().getInputStream(), out, Integer.MAX_VALUE);
    // A limit of -1 keeps trailing empty pieces, so n occurrences always give n+1 pieces. For
    // example, three errors give four pieces and tries equals 3.
    int tries = out.toString().split("Error creating vmstat subprocess", -1).length - 1;
    // Between one and four failures in two seconds shows that the tracker pauses between attempts
    // rather than retrying in a tight loop.
    assertTrue("tries: " + tries, tries > 0 && tries < 5);
  }
}
