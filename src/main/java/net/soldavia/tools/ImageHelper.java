package net.soldavia.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.io.IOException;

import net.soldavia.scribmasterlib.utils.BitmapHelper;

/**
 * Static image and unit helpers of the app; the jobs BitmapHelper already does are handed on to
 * it.
 */
public class ImageHelper {

	private ImageHelper() {

	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
	 */
	public static int getPixelsForDP(Context context, float dp) {
		return BitmapHelper.getPixelsForDP(context, dp);
	}

	/**
	 * Rounds to the nearest dp: 15 px at density 2 gives 8.
	 */
	public static int getDPForPixels(Context context, int pixels) {
		return (int) BitmapHelper.getDPForPixels(context, pixels);
	}

	/**
	 * A color is dark when its perceived brightness (ITU-R BT.601 weights) is below half; alpha is
	 * not looked at.
	 */
	public static boolean isColorDark(int color) {
		double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return brightness < 128;
	}

	/**
	 * The transparency pattern alone, as a background that shows through partly transparent
	 * content drawn over it.
	 */
	public static Drawable getTransparentLookingDrawable(Context context) {
		return BitmapHelper.getTransparentLookingDrawable(Color.TRANSPARENT, context);
	}

	/**
	 * newHeight is in dp; the width keeps the aspect ratio.
	 */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {
		return BitmapHelper.scaleDownBitmap(photo, newHeight, context);
	}

	/**
	 * Draws bitmap onto a white background in a new bitmap, with optional text; the source bitmap
	 * is recycled afterwards when recycleSource is set.
	 */
	public static Bitmap prepareForExport(String text, Bitmap bitmap, boolean recycleSource) {
		Bitmap result = BitmapHelper.prepareForExport(text, bitmap);
		if (recycleSource) {
			bitmap.recycle();
		}
		return result;
	}

	public static void copyFile(String oldfile, String newfile) throws IOException {
		BitmapHelper.copyFile(oldfile, newfile);
	}
}
