package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services (not served), written from the project's callers. The
 * stand-in services ship inside the app, so they are always available: ads come up as empty
 * views and analytics send nothing.
 */
public class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
