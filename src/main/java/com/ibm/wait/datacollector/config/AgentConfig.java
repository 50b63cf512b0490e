/*
 * Holds the agent's resource names, property keys and default intervals, plus a helper that reads
 * an integer property with a fallback.
 */
package com.ibm.wait.datacollector.config;

import com.ibm.wait.datacollector.logging.AgentLogger;

import java.util.Properties;

public final class AgentConfig {
  public static final String UNIX_DATA_COLLECTION_SCRIPT = "waitDataCollector.sh";

  public static final String PROPERTY_FILE = "agent.properties";

  public static final String STACK_SLEEP_INTERVAL_KEY = "stackSleepInterval";

  public static final String VMSTAT_SLEEP_INTERVAL_KEY = "vmstatSleepInterval";

  public static final class Defaults {
    public static final int STACK_SLEEP_INTERVAL_IN_SECONDS = 5;

    public static final int VMSTAT_SLEEP_INTERVAL_IN_SECONDS = 1;
  }

  public static int parseIntProperty(Properties properties, String key, int defaultValue) {
    // Returns the default when the key is absent, when its value is not a String, or when parsing
    // fails, so "abc" gives defaultValue; failures are logged with a sleep-interval message
    // whatever the key.
    int value = defaultValue;
    try {
      String strValue = (String) properties.get(key);
      if (strValue != null) {
        value = Integer.parseInt(strValue);
      }
    } catch (Exception ex) {
      AgentLogger.oops("Error parsing sleep interval", ex);
    }
    return value;
  }
}
