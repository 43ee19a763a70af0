package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (not served), written from the project's callers: one instance
 * per process that hands out trackers, which send nothing.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * @param configResId the tracker configuration (an xml resource); the stand-in reads nothing
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
