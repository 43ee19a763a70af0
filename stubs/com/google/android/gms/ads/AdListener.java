package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener (not served), written from the project's callers.
 * Subclasses override the events they care about.
 */
public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
