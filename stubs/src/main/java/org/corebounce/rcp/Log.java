// Stand-in for the host application, not product code.
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log get(Object owner) {
		return new Log(Logger.getLogger(IDUtilities.id(owner instanceof Class ? (Class<?>) owner : owner.getClass())));
	}

	public void severe(String message) {
		logger.severe(message);
	}

	public void severe(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	public void severeNoDialog(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}

	public void severeNoDialog(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}

	public void warning(String message) {
		logger.warning(message);
	}

	public void warning(Throwable t) {
		logger.log(Level.WARNING, String.valueOf(t), t);
	}

	public void warning(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}
}
