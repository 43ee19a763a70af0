/*
 * Converts dp to pixels for a context by handing the job to BitmapHelper.
 */
package net.soldavia.scribmasterlib.utils;

import android.content.Context;

public class PixelTool {

	public static int getPixelsForDP(Context context, int dp) {
		return BitmapHelper.getPixelsForDP(context, dp);
	}
}
