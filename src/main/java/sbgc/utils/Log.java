/*
 * Wraps a log4j Logger so one call logs at a fixed level, and the overloads that take a listener
 * also send the same text to that listener.
 */
package sbgc.utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A log4j Logger that also hands each line to an ILogListener, where one is given.
 */
public class Log {

	private Logger logger = null;

	public Log(Logger logger) {
		this.logger = logger;
	}

	/**
	 * The logger is written first; a null listener, which the one-argument overloads pass, means
	 * log4j only.
	 */
	private void log(Level level, String text, ILogListener listener) {
		logger.log(level, text);
		if (listener != null)
			listener.onLog(text);
	}

	public void trace(String text) { log(Level.TRACE, text, null); }
	public void debug(String text) { log(Level.DEBUG, text, null); }
	public void info(String text) { log(Level.INFO, text, null); }
	public void error(String text) { log(Level.ERROR, text, null); }

	public void trace(String text, ILogListener listener) { log(Level.TRACE, text, listener); }
	public void debug(String text, ILogListener listener) { log(Level.DEBUG, text, listener); }
	public void warn(String text, ILogListener listener) { log(Level.WARN, text, listener); }
}
