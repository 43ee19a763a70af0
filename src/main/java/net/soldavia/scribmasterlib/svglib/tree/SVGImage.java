/*
 * An image node that draws a cached bitmap while that bitmap is valid, and a directly set bitmap
 * otherwise, optionally tinted with a fill colour. measure and serializeSVG only look at the
 * cached bitmap. serializeSVG writes an image element that points either at inline Base64 data or
 * at a file path. The Base64 text is cleared after each write, so it has to be set again before
 * the next one.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import java.io.IOException;

import net.soldavia.scribmasterlib.svgexport.SVGTool;

import org.xmlpull.v1.XmlSerializer;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class SVGImage extends Node {

	/**
	 * Shared by every instance, so draw copies it before tinting instead of changing it.
	 */
	public static Paint smoothBitmapPaint;
	public static Paint fastBitmapPaint;
	static {
		smoothBitmapPaint = new Paint();
		smoothBitmapPaint.setAntiAlias(true);
		smoothBitmapPaint.setFilterBitmap(true);
		smoothBitmapPaint.setDither(true);

		fastBitmapPaint = new Paint();
		fastBitmapPaint.setAntiAlias(false);
		fastBitmapPaint.setDither(false);
		fastBitmapPaint.setFilterBitmap(false);

	}
	protected CacheableBitmapDrawable cacheBitmap = null;
	protected Integer fillColor = null;
	protected String mime = null;
	/**
	 * Fallback for draw only; measure and serializeSVG ignore it.
	 */
	protected Bitmap bitmap=null;
	protected String imageId= null;
	protected String path = null;
	protected String base64 = null;
	
	
	public void setBitmap(Bitmap b ) {
		this.bitmap = b;
	}
	
	public String getMime() {
		return mime;
	}
	public void setMime(String mime) {
		this.mime = mime;
	}
	
	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}

	public Integer getFillColor() {
		return fillColor;
	}

	public void setFillColor(Integer fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * Decided by the mime suffix alone; "image/jpeg" gives true, while "image/png" or a null mime
	 * gives false.
	 */
	public boolean isBetterUseJPG() {
		if (mime!= null) {
			if (mime.endsWith("jpg") || mime.endsWith("jpeg")) {
				return true;
			}
		}
		return false;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	
	public Bitmap getCacheBitmap() {
		Bitmap ret;
		// Returns null unless the cache entry exists and its bitmap is still valid.
		if (cacheBitmap != null && cacheBitmap.isBitmapValid()) {
			ret= cacheBitmap.getBitmap();
		} else {
			ret= null;
		}
		return ret;
	}

	public void setCacheBitmap(CacheableBitmapDrawable cacheBitmap) {
		this.cacheBitmap = cacheBitmap;
		// The image id is replaced by the cache entry's URL.
		this.imageId = cacheBitmap.getUrl();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public SVGImage() {
	}

	public SVGImage(String id) {
		super(id);
	}

	@Override
	public void draw(Canvas c, boolean anyway, boolean draw_elements) {
		Bitmap b= null;
		if (cacheBitmap != null && cacheBitmap.isBitmapValid()) {
			b= cacheBitmap.getBitmap();
		} else {
			b= bitmap;
		}
		if (b == null) {
			return;
		}
		Matrix localMatrix = getMatrix();
		// A missing matrix is treated as identity.
		if (localMatrix == null) {
			localMatrix = new Matrix();
		}
		Paint tmpPaint= smoothBitmapPaint;
		// SRC_IN keeps the bitmap's alpha and replaces its colours with fillColor, so the image
		// acts as a tinted mask.
		if (fillColor != null) {
			tmpPaint= new Paint(smoothBitmapPaint);
			tmpPaint.setColor(fillColor);
			tmpPaint.setColorFilter(new PorterDuffColorFilter(fillColor, PorterDuff.Mode.SRC_IN));
			tmpPaint.setStyle(Paint.Style.FILL);
		}
		c.drawBitmap(b, localMatrix, tmpPaint);

	}

	@Override
	public Object getElementAtPosition(float ug_x, float ug_y, float tolerance) {
		return null;
	}

	@Override
	public Object findAndManipulatePoints(Object selectedObject, float action_x,
			float action_y, float org_x, float org_y, float tolerance) {
		return null;
	}

	@Override
	public void drawDecorations(Canvas c, Matrix m, float tolerance) {

	}

	@Override
	public RectF measure() {
		// Uses the cached bitmap's size at the origin, mapped through the matrix; a 100x50 bitmap
		// scaled by 2 gives (0,0,200,100). Without a valid cache the bounds are empty, even when a
		// bitmap is set.
		if (cacheBitmap != null && cacheBitmap.isBitmapValid()) {
			bounds= new RectF();
			bounds.right = cacheBitmap.getBitmap().getWidth();
			bounds.bottom = cacheBitmap.getBitmap().getHeight();
			if (matrix != null) {
				matrix.mapRect(bounds);
			}
		} else {
			bounds= new RectF();
		}
		return bounds;
	}
	
	@Override
	public void serializeSVG(XmlSerializer xml, boolean forExport) throws IOException {
		xml.startTag("", "image");
		try {
			if (cacheBitmap != null && cacheBitmap.isBitmapValid()) {
				xml.attribute("", "width", Integer.toString(cacheBitmap.getBitmap().getWidth()));
				xml.attribute("", "height", Integer.toString(cacheBitmap.getBitmap().getHeight()));
			}
			if (base64!= null) {
				// A missing mime becomes image/png and is stored back on the node.
				if (mime == null) {
					mime= "image/png";
				}
				xml.attribute("", "xlink:href", "data:" + mime+ ";base64,"+ base64);
			} else {
				xml.attribute("", "xlink:href", getPath());
			}
			if (fillColor != null) {
				xml.attribute("", "scribmaster:fillcolor", SVGTool.getHexColor(fillColor));
			}
			if (matrix != null) {
				xml.attribute("", "transform", SVGTool.getMatrixString(matrix));
			}
		} finally {
			xml.endTag("", "image");
			// Runs even when writing fails, so inline data is emitted at most once per
			// preparation.
			base64=null;
		}

	}

	@Override
	public void setOnActivePage(boolean onActivePage) {
		super.setOnActivePage(onActivePage);
		if (cacheBitmap != null) {
			// Tells the bitmap cache whether this image is in use on the active page.
			cacheBitmap.setBeingUsed(onActivePage);
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Built without the id; mime, imageId and the direct bitmap are not copied, the cache
		// entry is shared, and a null path becomes "".
		SVGImage dup = new SVGImage();
		dup.matrix= new Matrix(this.matrix);
		if (path != null) {
			dup.path = new String(path);
		} else {
			dup.path= "";
		}
		if (base64 != null) {
			dup.base64 = new String(base64);
		}
		dup.cacheBitmap= cacheBitmap;
		dup.fillColor=fillColor;
		return dup;
	}
	
	public SVGImage cloneShallow() {
		// Keeps the id and shares the Base64 text and cache entry; like clone, it turns a null
		// path into "".
		SVGImage dup = new SVGImage(id);
		dup.matrix= new Matrix(this.matrix);
		if (path != null) {
			dup.path = new String(path);
		} else {
			dup.path= "";
		}
		if (base64 != null) {
			dup.base64 = base64;
		}
		if (cacheBitmap != null) {
			dup.cacheBitmap= cacheBitmap;
		}
		dup.fillColor=fillColor;
		return dup;
	}

}
