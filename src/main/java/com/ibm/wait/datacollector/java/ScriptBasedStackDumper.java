/*
 * Collects stacks by running an external shell script against this process instead of dumping them
 * in-process. initScripts copies the bundled script into a fresh temporary directory and marks it
 * executable. run launches it with the pid and forwards its combined output to standard error
 * until it finishes.
 */
package com.ibm.wait.datacollector.java;

import com.ibm.wait.datacollector.AbstractScriptBasedMonitor;
import com.ibm.wait.datacollector.config.AgentConfig;
import com.ibm.wait.datacollector.logging.AgentLogger;
import com.ibm.wait.io.Copier;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ScriptBasedStackDumper extends AbstractScriptBasedMonitor {
  public ScriptBasedStackDumper(Path tmpdir) {
    super(tmpdir);
  }

  public static File initScripts() {
    try {
      File tmpdir = Files.createTempDirectory(null).toFile();
      File script = new File(tmpdir, AgentConfig.UNIX_DATA_COLLECTION_SCRIPT);

      Copier.copyToDirectory(AgentConfig.UNIX_DATA_COLLECTION_SCRIPT, tmpdir);
      // Only the owner gets execute permission; the boolean result is ignored.
      script.setExecutable(true, true); 
      return script;
    } catch (Exception ex) {
      AgentLogger.oops("Error copying scripts", ex);
    }
    return null;
  }

  @Override
  public void run() {
    long pid = -1;
    try {
      pid = getPid();
      AgentLogger.getLogger().info("PID is " + pid);
    } catch (Exception ex) {
      AgentLogger.oops("Error getting PID. Disabling the agent", ex);
      // Without a pid the script has no target, so run returns without launching it.
      return;
    }

    File script = initScripts();
    if (script != null) {
      try {
        Process process = new ProcessBuilder().command(
            script.getAbsolutePath(),
            "--sleep", Integer.toString(AgentConfig.Defaults.STACK_SLEEP_INTERVAL_IN_SECONDS),
            "--iters", "10",
            Long.toString(pid)
        ).directory(script.getParentFile()).redirectErrorStream(true).start();
        drain(process.getInputStream(), System.err);
      } catch (Exception ex) {
        AgentLogger.oops("Error spawning script subprocess", ex);
      }
    }
  }
}
