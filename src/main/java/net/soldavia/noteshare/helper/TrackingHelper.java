/*
 * Lazily creates one analytics tracker for the application, synchronized so that concurrent
 * callers share it.
 */
package net.soldavia.noteshare.helper;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import net.soldavia.noteshare.R;

public class TrackingHelper {
	protected Context context=null;
	protected Tracker tracker=null;
	protected Application app=null;

	public TrackingHelper(Application app) {
		this.app=app;
	}

	synchronized public Tracker getTracker() {
		if (tracker==null) { 
			// Without Play services the result is null and the check repeats on the next call, so
			// callers must handle null.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(app)==ConnectionResult.SUCCESS) {//only if google play services available
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
				analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
				// Settings come from the global_tracker XML resource; automatic activity tracking
				// and advertising id collection are switched on, and logging is verbose.
				tracker = analytics.newTracker(R.xml.global_tracker);
				tracker.enableAutoActivityTracking(true);
				tracker.enableAdvertisingIdCollection(true);
			}
		}

		return tracker;
	}



}
