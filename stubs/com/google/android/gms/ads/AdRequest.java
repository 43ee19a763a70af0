package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (not served), written from the project's callers.
 * It carries nothing: no ad is ever fetched.
 */
public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
