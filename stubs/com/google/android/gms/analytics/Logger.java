package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics logger (not served), written from the project's callers.
 */
public class Logger {

	public static class LogLevel {
		public static final int VERBOSE = 0;
		public static final int INFO = 1;
		public static final int WARNING = 2;
		public static final int ERROR = 3;
	}

	private int logLevel = LogLevel.WARNING;

	public void setLogLevel(int level) {
		logLevel = level;
	}
}
