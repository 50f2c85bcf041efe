package com.galsavex.privacy.minihttp.resources;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class LocalLogManager {
	public static final String LOGGER_NAME = "RollingFile";
	private static final String COM_GALSAVEX_LOGGER_NAME = "com.galsavex";

	public static void setRootLogLevel(final Level level) {
		LoggerContext ctx = getLogContext();
		Configuration config = ctx.getConfiguration();

		// getLoggerConfig falls back to the nearest configured ancestor, so when "com.galsavex" has
		// no entry the next step sets the root level again.
		LoggerConfig rootConfig = config.getLoggerConfig(""); // get root logger
		rootConfig.setLevel(level);

		LoggerConfig loggerConfig = config.getLoggerConfig(COM_GALSAVEX_LOGGER_NAME);
		loggerConfig.setLevel(level);

		ctx.updateLoggers(); // apply the changes to the running logger objects
	}

	public static LoggerContext getLogContext() {
		// The cast only succeeds when log4j-core is the active implementation.
		return (LoggerContext) LogManager.getContext(false);
	}

	public static RollingFileAppender getLogAppender() {
		LoggerContext ctx = getLogContext();
		Configuration config = ctx.getConfiguration();

		// Null when no appender is named "RollingFile"; an appender of another type fails the
		// cast.
		return config.getAppender(LOGGER_NAME);
	}

}
