package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (not served): the result code the project compares against,
 * written from the project's callers.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
