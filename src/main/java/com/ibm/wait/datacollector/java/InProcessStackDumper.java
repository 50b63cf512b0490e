/*
 * Writes a text snapshot of each live thread in this JVM, laid out like a HotSpot thread dump, to
 * a new file in the per-process directory on each interval. dumpOnce opens the file and calls
 * writeHeader, then writeThreads. writeOneThread writes the thread header, its state, any lock the
 * thread waits on, each frame with the monitors locked there, and its ownable synchronizers. Most
 * lines end through a println at the start of the next item, so the order of these calls sets the
 * layout.
 */
package com.ibm.wait.datacollector.java;

import com.ibm.wait.datacollector.AbstractIntervalMonitor;
import com.ibm.wait.datacollector.config.AgentConfig;
import com.ibm.wait.datacollector.logging.AgentLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class InProcessStackDumper extends AbstractIntervalMonitor {

  private static final DateFormat dateFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public InProcessStackDumper(Properties properties, Path tmpdir) {
    super(properties, tmpdir, AgentConfig.STACK_SLEEP_INTERVAL_KEY,
        AgentConfig.Defaults.STACK_SLEEP_INTERVAL_IN_SECONDS);
  }

  @Override
  protected void dumpOnce(long pid, int iter) {
    // File names carry the pid and iteration, so pid 1234 at iteration 3 gives
    // sunDump.1234.ITER_3.txt and each round writes a separate file.
    File dumpFile = createFileForProcess("sunDump." + pid + ".ITER_" + iter + ".txt");
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(new BufferedWriter(new FileWriter(dumpFile)));
    } catch (Exception ex) {
      AgentLogger.oops("Error creating stack dumper file", ex);
    }
    // When the file cannot be opened, the round is skipped after logging.
    if (writer != null) {
      try {
        writeHeader(writer);
        writeThreads(writer);
      } catch (Exception ex) {
        AgentLogger.oops("Error writing stacks", ex);
      } finally {
        // Closing flushes the buffered writer; without it the file could stay empty.
        writer.close();
      }
    }
  }

  protected void writeHeader(PrintWriter writer) {
    writeDate(writer);
    writeDumpHeaderLine(writer);
  }

  protected void writeDate(PrintWriter writer) {
    writer.println(dateFormat.format(System.currentTimeMillis()));
  }

  protected void writeDumpHeaderLine(PrintWriter writer) {
    // The bit width falls back to 64 and the version to an empty string when the properties are
    // unset.
    String bitWidth = System.getProperty("sun.arch.data.model", "64");
    writer.println(
        "Full thread dump Java HotSpot(TM) " + bitWidth + "-Bit Server VM " + System.getProperty("java.version", ""));
  }

  protected void writeThreads(PrintWriter writer) {
    ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    // Asking for locked monitors and synchronizers is what fills getLockedMonitors and
    // getLockedSynchronizers below.
    ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(true, true);
    for (ThreadInfo threadInfo : threadInfos) {
      if (!threadInfo.getThreadState().equals(Thread.State.TERMINATED)) {
        writeOneThread(threadInfo, writer);
      }
    }
  }

  protected void writeOneThread(ThreadInfo threadInfo, PrintWriter writer) {
    try {
      Map<Integer, MonitorInfo> depthToLocked = new HashMap<Integer, MonitorInfo>();
      for (MonitorInfo monitorInfo : threadInfo.getLockedMonitors()) {
        // Maps a frame index to the monitor locked in that frame; a later monitor at the same
        // depth replaces an earlier one, and a negative depth never matches a frame.
        depthToLocked.put(monitorInfo.getLockedStackDepth(), monitorInfo);
      }

      writeThreadHeaderLine(threadInfo, writer);
      writeThreadStateLine(threadInfo, writer);
      writeBlockedOn(threadInfo, writer);

      int depth = 0;
      for (StackTraceElement frame : threadInfo.getStackTrace()) {
        writer.println();

        // A monitor locked at depth 2, for example, prints as a locked line just before the third
        // frame.
        writeOwnedLock(depthToLocked.get(depth), writer);
        writeFrame(frame, writer);

        depth++;
      }
      writer.println();
      writer.println();

      writeLockedOwnableSynchronizers(threadInfo, writer);
      writer.println();
      writer.println();
    } catch (Exception ex) {
      AgentLogger.oops("Error dumping threads", ex);
    }
  }

  protected void writeThreadStateLine(ThreadInfo threadInfo, PrintWriter writer) {
    // No newline is written here; the next item starts with its own println.
    writer.append("  java.lang.Thread.State: ");
    writer.append(threadInfo.getThreadState().name());
  }

  protected void writeThreadHeaderLine(ThreadInfo threadInfo, PrintWriter writer) {
    writer.print('"');
    writer.print(threadInfo.getThreadName());
    writer.print("\" daemon prio=");
    // Priority and native id are written as the fixed values 5 and 0 rather than read from the
    // thread.
    writer.print(5);
    writer.print(" tid=");
    writer.print(threadInfo.getThreadId());
    writer.print(" nid=");
    writer.print(0);
    writer.print(" ");
    writeAltThreadState(threadInfo, writer);
    writer.println();
  }

  protected void writeAltThreadState(ThreadInfo threadInfo, PrintWriter writer) {
    // Only these four states print a word; NEW and TERMINATED print nothing, and terminated
    // threads are filtered out earlier.
    switch (threadInfo.getThreadState()) {
      case RUNNABLE:
        writer.print("runnable");
        break;
      case WAITING:
        writer.print("waiting on condition");
        break;
      case BLOCKED:
        writer.print("blocked");
        break;
      case TIMED_WAITING:
        writer.print("timed wait");
        break;
    }
  }

  protected void writeFrame(StackTraceElement frame, PrintWriter writer) {
    writer.append("      at ");
    writer.append(frame.toString());
  }

  protected void writeOwnedBy(long threadId, String threadName, PrintWriter writer) {
  }

  protected void writeLockedOwnableSynchronizers(ThreadInfo threadInfo, PrintWriter writer) {
    writer.println("  Locked ownable synchronizers:");
    int count = 0;
    for (LockInfo lockInfo : threadInfo.getLockedSynchronizers()) {
      writer.print("      - ");
      writeLockInfo(lockInfo, writer);
      writer.println();
      count++;
    }
    // An empty synchronizer list is written as a single None entry.
    if (count == 0) {
      writer.println("      - None");
    }
  }

  protected void writeBlockedOn(ThreadInfo threadInfo, PrintWriter writer) {
    LockInfo blockedOn = threadInfo.getLockInfo();
    if (blockedOn != null) {
      writer.println();
      switch (threadInfo.getThreadState()) {
        case BLOCKED:
          writer.print("      - waiting to lock ");
          break;
        default:
          // A top frame in java.lang.Object is taken as Object.wait and printed as waiting on; any
          // other wait that is not BLOCKED is printed as parking.
          if (threadInfo.getStackTrace()[0].getClassName().equals("java.lang.Object")) {
            writer.print("      - waiting on ");
          } else {
            writer.print("      - parking to wait for ");
          }
          break;
      }
      writeLockInfo(blockedOn, writer);
      writeOwnedBy(threadInfo.getLockOwnerId(), threadInfo.getLockOwnerName(), writer);
    }
  }

  protected void writeOwnedLock(MonitorInfo ownedLock, PrintWriter writer) {
    if (ownedLock != null) {
      writer.print("      - locked ");
      writeLockInfo(ownedLock, writer);
      writer.println();
    }
  }

  protected void writeLockInfo(LockInfo lockInfo, PrintWriter writer) {
    writer.print('<');
    // Locks are shown by identity hash code in decimal, as in <12345> (a java.lang.Object).
    writer.print(lockInfo.getIdentityHashCode());
    writer.print("> (a ");
    writer.print(lockInfo.getClassName());
    writer.print(')');
  }
}
