/*
 * Sends severe messages, with their exceptions, to the shared java.util.logging logger named
 * stack-collector.
 */
package com.ibm.wait.datacollector.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentLogger {
	
	public static void oops(String msg, Exception thrown) {
		getLogger().log(Level.SEVERE, msg, thrown);
	}

	public static Logger getLogger() {
		return Logger.getLogger("stack-collector");
	}
	
}
