/*
 * Static helpers for Android bitmaps and display units: screen size, dp and pixel conversion,
 * downsampled decoding from resources, files and content URIs, orientation lookup and rotation,
 * color inversion, file copying and export rendering. The decode methods share one pattern. A
 * bounds-only pass fills outWidth and outHeight, calculateInSampleSize turns them into a
 * subsampling factor, and a second pass decodes with that factor. The file decoder then reads the
 * EXIF orientation and rotates the result with getTransformMatrixForOrientation.
 */
package net.soldavia.scribmasterlib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.soldavia.scribmasterlib.R;

public class BitmapHelper {

	private BitmapHelper() {

	}

	public static Point getScreenDimensions(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Point screenDim = new Point();
		screenDim.x = wm.getDefaultDisplay().getWidth();
		screenDim.y = wm.getDefaultDisplay().getHeight();
		return screenDim;
	}

	public static Drawable getTransparentLookingDrawable(int color,
			Context context) {
		// A one-pixel bitmap of color is tiled over the whole bounds above the transbackground
		// drawable, which LayerDrawable draws first, so a translucent color lets that background
		// show through.
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		Resources res = context.getResources();

		BitmapDrawable tiled = new BitmapDrawable(res, b);
		tiled.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Drawable[] layers = new Drawable[2];
		layers[0] = res.getDrawable(R.drawable.transbackground);
		layers[1] = tiled;
		return new LayerDrawable(layers);
	}

	/**
	 * Only builds a path in an appname folder under the public Pictures directory; the file itself
	 * is not created, and null is returned if the folder cannot be made. Names have one-second
	 * resolution, so two calls within the same second give the same path.
	 */
	public static File getOutputMediaFile(Context context, String appname) {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				appname);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("XXX", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		return new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");
	}

	/**
	 * Returns 1 when the image fits within both requested sides; otherwise it rounds the ratio of
	 * the shorter side to its request. For a 4000x3000 image and a 1000x1000 request, width
	 * exceeds height, so the result is round(3000/1000) = 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			if (width > height)
				inSampleSize = Math.round((float) height / (float) reqHeight);
			else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res,
			int resourceId, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resourceId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resourceId, options);
	}

	/**
	 * Content URIs, by scheme or by a path starting with content, resolve to the MediaStore DATA
	 * column of the first row. Any other URI yields its path part, and a null URI yields null.
	 */
	public static String getImagePath(Uri uri, Context context) {
		String selectedImagePath = null;
		if (uri != null) {
			if ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(
					"content"))
					|| (uri.getEncodedPath() != null && uri.getEncodedPath()
							.startsWith("content"))) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor c = context.getContentResolver().query(uri,
						filePathColumn, null, null, null);
				int columnIndex = c.getColumnIndexOrThrow(filePathColumn[0]);
				c.moveToFirst();
				selectedImagePath = c.getString(columnIndex);
				c.close();
			} else {
				selectedImagePath = uri.getPath();
			}
		}
		return selectedImagePath;
	}

	public static float getDPForPixels(Context context, int pixels) {
		float density = context.getResources().getDisplayMetrics().density;
		return (float) ((float) pixels / density + 0.5);
	}
	
	/**
	 * Rounds to nearest by adding 0.5 before truncating: 10 dp at density 1.5 gives 15.5,
	 * truncated to 15, and 11 dp gives 17.
	 */
	public static int getPixelsForDP(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp*density + 0.5);
	}

	/**
	 * Returns the MediaStore orientation column for the URI, in degrees, or 0 when the query gives
	 * no cursor or not exactly one row.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);

		if (cursor == null) {
			return 0;
		}
		if (cursor.getCount() != 1) {
			cursor.close();
			return 0;
		}

		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		cursor.close();
		return orientation;
	}

	/**
	 * Each RGB channel becomes 255 minus itself, so 0x336699 turns into 0xCC9966. The HSV round
	 * trip returns that color fully opaque, dropping the input's alpha.
	 */
	public static int invertColor(int colorToInvert) {
		float[] hsv = new float[3];
		int red = 0xFF - Color.red(colorToInvert);
		int green = 0xFF - Color.green(colorToInvert);
		int blue = 0xFF - Color.blue(colorToInvert);

		Color.RGBToHSV(red, green, blue, hsv);
		float kom = (float) (hsv[0] + 0.5);
		if (kom > 1) {
			kom -= 1;
		}
		colorToInvert = Color.HSVToColor(hsv);
		return colorToInvert;
	}

	public static Bitmap decodeSampledBitmap(String filename, int reqWidth,
			int reqHeight, BitmapFactory.Options options)
			throws OutOfMemoryError {
		if (options == null) {
			options = new BitmapFactory.Options();
		}

		// First decode with inJustDecodeBounds=true to check dimensions

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap result = null;
		try {
			result = BitmapFactory.decodeFile(filename, options);
			// The file's EXIF tag decides rotation. A value of 0 (undefined, also returned when
			// the tag cannot be read) skips it, and a normal orientation passes through an
			// identity matrix.
			int orientation = getOrientation(filename);
			if (orientation != 0) {
				Matrix matrix = getTransformMatrixForOrientation(orientation);
				result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
						result.getHeight(), matrix, true);

			}
		} catch (Throwable t) {
			Log.e("BitmapHelper", "error while decoding bitmap: ", t);
			result = null;
		}
		return result;
	}

	/**
	 * Only the three rotation values produce a transform; normal, flipped, transposed and unknown
	 * values all give the identity matrix.
	 */
	public static Matrix getTransformMatrixForOrientation(int orientation) {

		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270);
			break;

		}
		return matrix;
	}

	/**
	 * A missing tag counts as ORIENTATION_NORMAL, while a file that cannot be read leaves
	 * ORIENTATION_UNDEFINED.
	 */
	public static int getOrientation(String filename) {
		int orientation = ExifInterface.ORIENTATION_UNDEFINED;
		try {
			ExifInterface exif = new ExifInterface(filename);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (Throwable t) {

		}
		return orientation;
	}

	/**
	 * Same two-pass decode as the file version, but the content stream is opened twice because the
	 * bounds pass consumes the first one. No EXIF rotation is applied, and any failure returns
	 * null.
	 */
	public static Bitmap decodeSampledBitmap(Uri streamUri, int reqWidth,
			int reqHeight, BitmapFactory.Options options, Context context)
			throws OutOfMemoryError {
		if (options == null) {
			options = new BitmapFactory.Options();
		}
		Bitmap bitmap = null;

		// First decode with inJustDecodeBounds=true to check dimensions

		try {
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(streamUri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(streamUri);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();

		} catch (Throwable t) {
			Log.e("BitmapHelper", "error while decoding stream: ", t);
		}
		return bitmap;
	}

	// copies a file
	public static void copyFile(String oldfile, String newfile)
			throws IOException {
		File save = new File(oldfile);
		InputStream in = new FileInputStream(save);
		File copyfile = new File(newfile);
		OutputStream out = new FileOutputStream(copyfile);

		// Copies in 1 KB chunks until read reports end of stream; an existing newfile is
		// overwritten.
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Returns a new bitmap of bp's size with white under bp, so transparent areas turn white.
	 * Non-null text is drawn in red at 22 px, starting 25 px from the left with its baseline 35 px
	 * above the bottom.
	 */
	public static Bitmap prepareForExport(String text, Bitmap bp) {
		Bitmap copy = Bitmap.createBitmap(bp.getWidth(), bp.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(copy);
		c.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(22);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		c.drawBitmap(bp, 0, 0, paint);
		if (text != null)
			c.drawText(text, 25, bp.getHeight() - 35, paint);
		return copy;
	}

	/**
	 * newHeight is in dp and is scaled by display density, and the width keeps the photo's aspect
	 * ratio: at density 2, newHeight 100 with an 800x400 photo gives 400x200.
	 */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight,
			Context context) {

		final float densityMultiplier = context.getResources()
				.getDisplayMetrics().density;

		int h = (int) (newHeight * densityMultiplier);
		int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));

		photo = Bitmap.createScaledBitmap(photo, w, h, true);

		return photo;
	}

}
