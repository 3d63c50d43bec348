/*
 * The library logs through this one shared instance, which wraps an slf4j logger named
 * "com.lanmeren.ac". error and debug use the throwable's own message as the log text, and that
 * message may be null.
 */
package com.lanmeren.ac.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger, on slf4j.
 */
public final class Log {
	private static final Log LOG = new Log(LoggerFactory.getLogger("com.lanmeren.ac"));
	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log getLogger() {
		return LOG;
	}

	public void error(Throwable error) {
		logger.error(error.getMessage(), error);
	}

	public void warn(String message, Throwable error) {
		logger.warn(message, error);
	}

	public void debug(Throwable error) {
		logger.debug(error.getMessage(), error);
	}
}
