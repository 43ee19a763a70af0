/*
 * Writes the current drawing into the gallery directory as a vector page file plus a PNG
 * thumbnail, and writes a bitmap of the drawing to any given path for upload. Both gallery paths
 * are built from the same sanitized name, so a page and its thumbnail share a base name and differ
 * only in extension (.svg and .smt). fileAlreadyExists resolves the name the same way, so callers
 * can check it before saving. The DrawView supplies the page content, page parameters, bitmaps and
 * the autosave flag.
 */
package net.soldavia.noteshare.exportimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.soldavia.noteshare.gallery.GalleryActivity;
import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.svgexport.SVGTool;
import net.soldavia.tools.ImageHelper;

public class ExportComponent {

	/**
	 * Source of page content, parameters and bitmaps for every export, and owner of the autosave
	 * flag.
	 */
	protected DrawView drawView;
	protected Context context;
	public static final String TAG = "ExportComponent";
	

	public ExportComponent(DrawView drawView, Context context) {
		super();
		this.drawView = drawView;
		this.context = context;
	}
	
	/**
	 * Synchronized so two saves cannot interleave. Path drawing is suppressed while the page is
	 * written. The finally block always restores it. The autosave flag is cleared only after both
	 * files are written; errors are logged and rethrown, so callers can tell that a save failed.
	 */
	public synchronized void saveToSMGallery(Bitmap bitmap, String name, int maxThumbDimen) throws IOException {
		try {
			drawView.setDontDrawPath(true);
			String completeSVGFilename = getCompleteSMGalleryFilename(name);
			SVGTool.storeAsSVG(context, drawView.getPageContainer(),
					completeSVGFilename, drawView.getPageParameter(), true,
					false, drawView.getPageDecorationColor());

			
			Bitmap finalBitmap=ImageHelper.scaleDownBitmap(bitmap, maxThumbDimen, context);
			File thumbfile=new File(getCompleteSMGalleryThumbName(name));
			// create io stream
			FileOutputStream fos = new FileOutputStream(thumbfile);
			// PNG is lossless, so Android ignores the quality value of 95 here.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 95, fos);
			fos.close();
			drawView.getLoadSaveComponent().setNeedsAutosave(false);

		} catch (Throwable t) {
			Log.e(TAG, Log.getStackTraceString(t));	
			// Rethrowing a Throwable compiles under the IOException clause because Java's precise
			// rethrow knows that the try body throws only IOException or unchecked exceptions.
			throw t;
		} finally {
			drawView.setDontDrawPath(false);
			
		}
	}
	
	/**
	 * Checks the sanitized .svg path, so "my note" reports true when "my_note" was saved, since
	 * both names map to the same file.
	 */
	public boolean fileAlreadyExists(String name){
		String completeSVGFilename = getCompleteSMGalleryFilename(name);
		File file = new File(completeSVGFilename);
		return file.exists();
	}
	
	public String getCompleteSMGalleryFilename(String name) {
		String dirString = GalleryActivity.getGalleryDir(context);
		name = replaceIllegalFilenameCharacters(name);
		String completeSVGFilename = dirString + File.separator + name + ".svg";
		return completeSVGFilename;
	}
	
	/**
	 * Uses the same sanitized base name as getCompleteSMGalleryFilename, which keeps a thumbnail
	 * next to its page.
	 */
	public String getCompleteSMGalleryThumbName(String name) {
		String dirString = GalleryActivity.getGalleryDir(context);
		name = replaceIllegalFilenameCharacters(name);
		return dirString + File.separator + name + ".smt";
	}
	
	public static String replaceIllegalFilenameCharacters(String name) {
		// Any character that is not an ASCII letter or digit, a Unicode letter or a hyphen becomes
		// "_", e.g. "Note 1.v2/x" -> "Note_1_v2_x", so slashes and dots cannot add directories or
		// extensions.
		name = name.replaceAll("[^a-zA-Z0-9\\p{L}-]", "_");
		return name;
	}
	
	public void storeImageForUpload(String filenameAbsolute) throws IOException{
		// The stream is opened before the try so that the finally block closes it after either
		// branch, even when compressing throws.
		FileOutputStream stream = new FileOutputStream(filenameAbsolute);
		try {
			// The format depends on drawingHasImage, not on the extension of filenameAbsolute:
			// JPEG at quality 90 after prepareForExport, otherwise PNG, where 90 is ignored.
			if (drawView.drawingHasImage()){
				Bitmap newBitmap=ImageHelper.prepareForExport(null, drawView.getDrawingAsNewBitmap(), false);
				newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			} else{
				drawView.getDrawingAsNewBitmap().compress(Bitmap.CompressFormat.PNG, 90, stream);
			}
		} finally {
			stream.close();
		}
	}
}
