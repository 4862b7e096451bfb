/*
 * Base for these valves: a debug flag set from configuration text, where only "true" in any letter
 * case enables it, and logging through java.util.logging under the class name, with messages
 * prefixed by that name.
 */
package com.lanvono.tomcat.valves;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.valves.ValveBase;

public abstract class AbstractValve extends ValveBase {
	// Debug mode
	private transient boolean debug = false;
	public void setDebug(String debug) { this.debug = Boolean.parseBoolean(debug); }
	public String getDebug() { return String.valueOf(debug); }
	public boolean isDebug() { return debug; }

	protected void debug(String msg) {
		if (debug) log(Level.INFO, getClass(), msg);
	}

	protected static void log(Level level, Class<?> cls, String msg) {
		Logger.getLogger(cls.getName()).log(level, cls.getName() + ":" + msg);
	}
}
