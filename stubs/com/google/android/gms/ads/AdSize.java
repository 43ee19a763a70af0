package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the Google Mobile Ads banner sizes (not served), written from the project's
 * callers. Sizes are in dp; a smart banner spans the full width and its height follows the screen
 * height (32 dp up to 400 dp, 50 dp up to 720 dp, else 90 dp).
 */
public final class AdSize {

	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;

	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidthInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (width == FULL_WIDTH) {
			return metrics.widthPixels;
		}
		return (int) (width * metrics.density + 0.5f);
	}

	public int getHeightInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dp = height;
		if (height == AUTO_HEIGHT) {
			float screenDp = metrics.heightPixels / metrics.density;
			if (screenDp <= 400) {
				dp = 32;
			} else if (screenDp <= 720) {
				dp = 50;
			} else {
				dp = 90;
			}
		}
		return (int) (dp * metrics.density + 0.5f);
	}
}
