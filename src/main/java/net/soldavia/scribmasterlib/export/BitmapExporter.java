/*
 * Renders the drawing into a bitmap and writes it as PNG or JPEG under the public Pictures
 * directory. createAndDrawResizedBitmap produces the bitmap. export compresses it to a file chosen
 * by getOutputMediaFile and can ask the media scanner to index it.
 * prepareBitmapExportAndCreateActivityIntent wraps an export in a share chooser.
 */
package net.soldavia.scribmasterlib.export;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.soldavia.scribmasterlib.DrawView;

public class BitmapExporter {

	public static final String PNG_ENDING = ".png";
	public static final String JPG_ENDING = ".jpg";
	public static final String SCRIBMASTER_SUBFOLDER = "scribmaster";
	public static final String TAG = "BitmapExporter";
	protected Context context;
	protected DrawView drawView;
	protected String subfoldername;

	public BitmapExporter(final DrawView drawView, final Context context, final String subfoldername) {
		this.drawView = drawView;
		this.context = context;
		this.subfoldername = subfoldername;
	}

	public Intent prepareBitmapExportAndCreateActivityIntent(Bitmap bmp, String filenameWithoutEnding, String exportTypeChooserText, boolean png) {
		try {
			String bitmapExportFile;
			bitmapExportFile = export(bmp, filenameWithoutEnding, false, png);
			Uri bitmapExportUri = Uri.parse("file://" + bitmapExportFile);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			if (png) {
				shareIntent.setType("image/png");
			} else {
				shareIntent.setType("image/jpeg");
			}
			shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapExportUri);
			return Intent.createChooser(shareIntent, exportTypeChooserText);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;

		}
	}

	public Bitmap createAndDrawResizedBitmap(int bitmapWidth, int bitmapHeight, boolean png) throws IOException{
		// now we create the bitmap
		Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		// The DrawView draws the picture into the freshly created bitmap of the requested size.
		drawView.exportDrawing(bmp, png);
		return bmp;

	}

	/**
	 * 
	 * @param desiredFileName
	 *            desired file name without suffix
	 */
	public String export(Bitmap bmp, String desiredFileName, boolean addToGallery, boolean png) throws IOException {
		File mediaFile = getOutputMediaFile(context, desiredFileName, png, addToGallery);
		if (mediaFile == null) {
			throw new IOException();
		}
		FileOutputStream fos = new FileOutputStream(mediaFile);
		try {
			if (png) {
				// Quality 95 matters only for JPEG; PNG compression is lossless and ignores it.
				bmp.compress(Bitmap.CompressFormat.PNG, 95, fos);
			} else {
				bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			}
		} finally {
			// Closed in finally so the stream is released even if compress throws.
			fos.close();
		}

		if (addToGallery) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(mediaFile);
			mediaScanIntent.setData(contentUri);
			// Broadcasting the scan request lets the gallery pick up the new file.
			context.sendBroadcast(mediaScanIntent);
		}

		return mediaFile.getAbsolutePath();
	}

	public File getOutputMediaFile(Context context, String desiredFileNameWithoutEnding, boolean png, boolean forGallery) {

		File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File scribmasterStorageDir = new File(mediaStorageDir.getAbsolutePath() + File.separator + subfoldername);
		// If the subfolder is missing and cannot be created, files go straight into Pictures.
		if (!scribmasterStorageDir.exists() && !scribmasterStorageDir.mkdirs()) {
			Log.w(TAG, "failed to create directory");
		} else {
			mediaStorageDir = scribmasterStorageDir;
		}
		String ending;
		if (png) {
			ending = PNG_ENDING;
		} else {
			ending = JPG_ENDING;
		}
		// A timestamp suffix of the form _yyMMdd_HHmmss is added when the name is null or empty,
		// or when exporting for the gallery and a file with that name already exists; for example,
		// "sketch" gains that suffix. Otherwise an existing file of the same name is overwritten
		// by the FileOutputStream.
		if (forGallery || desiredFileNameWithoutEnding == null || desiredFileNameWithoutEnding.equals("")) {
			// Create a media file name
			if (desiredFileNameWithoutEnding == null) {
				desiredFileNameWithoutEnding = "";
			}
			File existingFile = new File(mediaStorageDir.getPath() + File.separator + desiredFileNameWithoutEnding + ending);
			if (desiredFileNameWithoutEnding.length() < 1 || existingFile.exists()) {
				String timeStamp = new SimpleDateFormat("_yyMMdd_HHmmss").format(new Date());
				desiredFileNameWithoutEnding = desiredFileNameWithoutEnding + timeStamp;
			}
		}
		String fileName;
		// The ending is appended only once, so "sketch.png" stays as it is.
		if (!desiredFileNameWithoutEnding.endsWith(ending)) {
			fileName = desiredFileNameWithoutEnding + ending;
		} else {
			fileName = desiredFileNameWithoutEnding;
		}

		return new File(mediaStorageDir.getPath() + File.separator + fileName);
	}

}
