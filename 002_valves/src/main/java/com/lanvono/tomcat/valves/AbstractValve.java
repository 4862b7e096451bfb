/*
 * Base valve holding a string-configured debug flag and a logging helper that writes to a
 * java.util.logging logger named after the given class, or the global logger when it is null,
 * prefixing messages with that class name.
 */
package com.lanvono.tomcat.valves;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.valves.ValveBase;

public abstract class AbstractValve extends ValveBase {

	private boolean debug = false;

	/**
	 * Any value other than case-insensitive "true", null included, turns debugging off.
	 */
	public void setDebug(String d) { this.debug = Boolean.parseBoolean(d); }
	public String getDebug() { return String.valueOf(this.debug); }
	public boolean isDebug() { return this.debug; }

	protected void debug(String msg) {
		if (this.debug)
			log(Level.INFO, this.getClass(), msg, null);
	}

	protected static void log(Level level, Class<?> cls, String msg, Throwable e) {
		Logger logger = (cls == null) ? Logger.getGlobal() : Logger.getLogger(cls.getName());
		logger.log(level, e, () -> (cls == null ? "" : cls.getName()) + (msg == null ? "" : " - " + msg));
	}
}
