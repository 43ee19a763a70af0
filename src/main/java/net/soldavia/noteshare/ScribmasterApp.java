/*
 * Application object holding one clipboard shared by the whole app and a TrackingHelper that is
 * created on demand. Other classes reach both by casting the application context.
 */
package net.soldavia.noteshare;

import android.app.Application;

import net.soldavia.noteshare.helper.TrackingHelper;
import net.soldavia.scribmasterlib.ApplicationClipboard;

public class ScribmasterApp extends Application {

	TrackingHelper trackingHelper = null;
	
	protected ApplicationClipboard clipboard = new ApplicationClipboard();
	
	
	public ApplicationClipboard getClipboard() {
		return clipboard;
	}


	public TrackingHelper getTrackingHelper() {
		// The helper is created on the first request and reused afterwards.
		if (trackingHelper == null)
			trackingHelper = new TrackingHelper(this);
		return trackingHelper;
	}
	

}
