/*
 * Runs a flood fill off the UI thread and adds the result to the drawing. doInBackground snapshots
 * the drawing into copy, allocates an equally sized empty fillBitmap, and lets ScanlineFiller
 * replace the region around p that shares the pixel color at p. It then crops fillBitmap to the
 * filled bounds and caches the crop. onPostExecute, on the UI thread, turns the result into a
 * vector path node or a cached image node mapped back through the inverse zoom, then recycles the
 * bitmaps. Any failure cancels the task, so onCancelled runs cleanup instead and nothing is added.
 */
package net.soldavia.scribmasterlib.tasks;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.ImageCache;
import net.soldavia.scribmasterlib.ScanlineFiller;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.commands.AddCommand;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class FillTask extends AsyncTask<Void, Void, ScanlineFiller> {
	protected static final String TAG = "FillTask";
	protected DrawView drawView;
	protected Point p;
	protected int color;
	protected ScanlineFiller scf = null;
	/**
	 * Records a failure caught during the fill; cleanup reports it to the listener as out of
	 * memory.
	 */
	protected Throwable throwable = null;
	protected ScanlineFiller.FloodFillMode floodFillMode;
	protected Bitmap copy, fillBitmap;
	protected SpecialEventListener specialEventListener;
	/**
	 * Bounding box of the filled pixels in fillBitmap coordinates; cropBitmap treats its right and
	 * bottom edges as inclusive.
	 */
	protected Rect fillArea;
	protected ImageCache imageCache = null;
	protected String imageId;
	protected CacheableBitmapDrawable cacheableBitmapDrawable;

	public FillTask(DrawView drawView, Point p, int color,
			ScanlineFiller.FloodFillMode floodFillMode) {
		super();
		this.drawView = drawView;
		this.p = p;
		this.color = color;
		this.floodFillMode = floodFillMode;
		specialEventListener = drawView.getSpecialEventListener();
		imageCache = ImageCache.getImageCache(drawView.getContext());
	}

	@Override
	protected ScanlineFiller doInBackground(Void... params) {
		try {
			copy = drawView.getDrawingAsNewBitmap();
			fillBitmap = createEmptyBitmap();
			if (fillBitmap == null) {
				throw new IOException();
			}
		} catch (IOException e) {
			Log.e(TAG, "floodFill", e);
			if (specialEventListener != null)
				specialEventListener.onException(e);
		}

		scf = new ScanlineFiller(copy, fillBitmap,false,
				floodFillMode);
		// The filler polls this check, so cancel() on the task stops a fill in progress.
		scf.setCancelCheck(new ScanlineFiller.CancelCheckInterface() {
			@Override
			public boolean cancelNow() {
				return isCancelled();
			}

		});
		try {
			// Either bitmap is null when the snapshot or allocation above failed; the task then
			// reports out of memory and cancels.
			if (fillBitmap == null || copy == null) {
				if (specialEventListener != null) {
					Log.e(TAG, "floodFill: fillBitmap or copy is null!");
					specialEventListener.onOutOfMemory();
				}
				cancel(true);
				return scf;
			}
			// The coordinates are truncated to ints, and the pixel under p gives the color that
			// the fill replaces with color.
			int oldColor = copy.getPixel((int) p.x, (int) p.y);
			// A false result from fill cancels the task, so onCancelled cleans up and no node is
			// added.
			if (!scf.fill((int) p.x, (int) p.y, oldColor, color)) {
				cancel(true);
				return scf;
			}
			fillArea = scf.getFillArea();
			Bitmap bitmap = cropBitmap(fillBitmap, fillArea);
			if (bitmap == null) {
				throw new IOException();
			}
			// The image node built in drawFillResult draws from the drawable returned by the
			// cache.
			cacheableBitmapDrawable = imageCache.putBitmap(bitmap);
		} catch (Throwable e) {
			throwable = e;
			Log.e(TAG, "Error while filling", e);
			if (specialEventListener != null) {
				specialEventListener.onOutOfMemory();
			}
			cancel(true);
		}

		return scf;
	}

	@Override
	protected void onCancelled() {
		cleanup();
	}

	/**
	 * Called on both the success and cancel paths. It ends the listener's waiting state and
	 * recycles both working bitmaps, so neither may be used afterwards.
	 */
	public void cleanup() {
		if (specialEventListener != null) {
			specialEventListener.onCancelWaiting();
		}
		if (throwable != null) {
			if (specialEventListener != null) {
				specialEventListener.onOutOfMemory();
			}
		}
		if (copy != null) {
			copy.recycle();
		}
		if (fillBitmap != null) {
			fillBitmap.recycle();
		}

	}

	@Override
	protected void onPostExecute(ScanlineFiller scf) {
		super.onPostExecute(scf);
		drawFillResult(fillBitmap, scf, p, color);
		cleanup();
	}

	private Bitmap createEmptyBitmap() throws IOException {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(copy.getWidth(), copy.getHeight(),
					Bitmap.Config.ARGB_8888);
		} catch (Throwable e) {
			throw new IOException();
		}
		return bitmap;
	}

	private void drawFillResult(Bitmap fillBitmap, ScanlineFiller scf,
			Point p, int color) {

		// The inverse of the view's zoom matrix maps the fill result back into drawing
		// coordinates; a missing zoom matrix counts as identity.
		Matrix invertedZoomMatrix = new Matrix();
		Matrix zoomMatrix = drawView.getZoomMatrix();
		if (zoomMatrix == null)
			zoomMatrix = new Matrix();
		zoomMatrix.invert(invertedZoomMatrix);
		// Vector mode traces the filled region as a path and colors it with the view paint's color
		// rather than color; other modes add the cached crop as an image.
		if (scf.getFloodFillMode() == ScanlineFiller.FloodFillMode.VECTOR) {

			SMPath path = scf.createPath();

			path.reduce(1.5f);
			SVGPath node = new SVGPath();
			node.setPath(path);
			SMPaint segmentPaint = SMPaint.getDefaultFillPaint();
			segmentPaint.setColor(drawView.getPaint().getColor());
			node.setFillPaint(segmentPaint);
			List<Node> nodes = new ArrayList<Node>();
			nodes.add(node);
			node.setMatrix(invertedZoomMatrix);
			AddCommand command = new AddCommand(nodes);
			drawView.getLayerContainer().addAndExecuteCommand(command);
		} else {
			// The crop's top-left offset is mapped as a vector, which ignores translation, and is
			// then appended so the image lands where the fill was. With a 2x zoom and fillArea at
			// (100, 40), the matrix gains a translation of (50, 20).
			float[] translationVector = new float[2];
			translationVector[0] = fillArea.left;
			translationVector[1] = fillArea.top;

			invertedZoomMatrix.mapVectors(translationVector);
			invertedZoomMatrix.postTranslate(translationVector[0],
					translationVector[1]);

			SVGImage image = new SVGImage();
			image.setMatrix(invertedZoomMatrix);
			float[] point = { p.x, p.y };
			image.setCacheBitmap(cacheableBitmapDrawable);
			Matrix matrix = image.getMatrix();
			matrix.mapPoints(point);
			image.setFillColor(color);
			AddCommand command = new AddCommand(image);
			drawView.getLayerContainer().getDrawableObjectsContainer()
					.addAndExecuteCommand(command);
		}
		drawView.repaintDrawingStack(true);
	}

	/**
	 * An empty area throws IOException, which doInBackground turns into cancellation. Width and
	 * height add one because the edges are inclusive: left 10 and right 19 give 10 pixels. The
	 * full-size source is recycled once the crop exists.
	 */
	private Bitmap cropBitmap(Bitmap source, Rect fillArea) throws IOException {
		if (fillArea.width() < 1 || fillArea.height() < 1) {
			Log.e(TAG, "filling to small, not creating cacheBitmap!");
			throw new IOException();
		}
		Bitmap cutOutBitmap = Bitmap.createBitmap(source, fillArea.left,
				fillArea.top, fillArea.right - fillArea.left + 1, fillArea.bottom
						- fillArea.top + 1);
		if (source != null)
			source.recycle();
		return cutOutBitmap;
	}
}
