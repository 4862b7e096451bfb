package com.lanvono.tomcat.valves;

import org.apache.catalina.valves.ValveBase;

/**
 * Abstract Simplicité valve with a debug configuration property
 */
public abstract class AbstractValve extends ValveBase
{
	/**
	 * Boolean.parseBoolean accepts only "true", ignoring case, and any other value leaves debug
	 * off.
	 */
	private boolean debug;

	public AbstractValve()
	{
		debug = false;
	}

	public void setDebug(String value)
	{
		debug = Boolean.parseBoolean(value);
	}
	
	public String getDebug()
	{
		return String.valueOf(debug);
	}

	/**
	 * Optional logging if debug enabled
	 * @param msg Message to log
	 */
	protected void debug(String msg)
	{
		// Writes to standard output rather than a logger.
		if (debug) System.out.println("[DEBUG] " + this.getClass().getName() + ':' + msg);
	}
}
