package net.soldavia.tools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tests for what a device's vendor setup offers.
 */
public class VendorHardwareSpecificTests {

	/**
	 * Push messages reach an app through the Google Services Framework; a device without it
	 * (many vendor builds) can only poll.
	 */
	public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	private VendorHardwareSpecificTests() {

	}

	public static boolean isPushPossible(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
