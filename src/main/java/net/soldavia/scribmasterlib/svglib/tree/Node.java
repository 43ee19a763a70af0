/*
 * Abstract base for the SVG tree's elements. It holds an id, a parent group, stroke, fill and
 * selection paints, a transform matrix and a bounds cache. Drawing, measuring, hit testing, point
 * editing and serialization are left to subclasses. measure() fills the cache; getBounds copies
 * it, while setMatrix and createPicture clear it. The createPicture overloads resolve ids through
 * find into a node list, then record each node's draw into a Picture sized from this node's
 * bounds.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.utils.ImagingAlgorithms;

import org.xmlpull.v1.XmlSerializer;

public abstract class Node {
	/**
	 * Multiplier applied in getStrokeWidth and getBoundsInset so that strokes widened by pen
	 * pressure still fit.
	 */
	public static final float MAX_PRESSURE_FACTOR = 4f;
	protected String id;
	protected SVGGroup parent;
	protected SMPaint strokePaint;
	/**
	 * Built lazily by getSelectionPaint from strokePaint; setStrokePaint sets it back to null so
	 * it is rebuilt.
	 */
	protected SMPaint selectionPaint=null;
	protected SMPaint fillPaint;
	protected Matrix matrix = new Matrix();
	/**
	 * Written by measure(); null means not yet measured or invalidated by setMatrix or
	 * createPicture.
	 */
	protected RectF bounds;
	/**
	 * Defaults to false, so a new node is skipped by subclass draw calls unless they are forced or
	 * setVisibility(true) is called.
	 */
	protected boolean visible;
	protected boolean onActivePage=true;
	/**
	 * Shared by every node and built once in the static block below.
	 */
	protected static SMPaint controlDecoPaint = null;
	protected static SMPaint anchorDecoPaint = null;
	/**
	 * Holds a value copy made by saveZoomMatrix for loadSavedZoomMatrix to restore.
	 */
	private Matrix zoomMatrix;
	/**
	 * Shared scratch buffer for reading matrix values without allocating; getBoundsInset uses it.
	 */
	protected static float[] tempValues = new float[9];

	static {
		controlDecoPaint = new SMPaint();
		controlDecoPaint.setPenStyle(PenStyle.DRAW);
		controlDecoPaint.setAntiAlias(true);
		controlDecoPaint.setDither(false);
		controlDecoPaint.setColor(0xFF00ffff);
		controlDecoPaint.setStyle(Paint.Style.FILL);
		controlDecoPaint.setStrokeJoin(Paint.Join.ROUND);
		controlDecoPaint.setStrokeCap(Paint.Cap.ROUND);
		// Copies every setting of the control paint and changes only the colour.
		anchorDecoPaint = new SMPaint(controlDecoPaint);
		anchorDecoPaint.setColor(0xFF00FF00);
	}

	public Node() {
		try {
			// The id is the current time in milliseconds, so nodes created within the same
			// millisecond get equal ids. Any throwable is swallowed and leaves id null, and find
			// then never matches the node.
			this.id = Long.toString(Calendar.getInstance().getTimeInMillis());
		} catch (Throwable e) {
		}
	}

	public Node(String id) {
		this.id = id;
	}

	public abstract void draw(Canvas canvas, boolean ignoreVisible,
			boolean ignoreMatrix);

	/**
	 * Subclasses create their copy and fill it via prepareClone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Subclasses such as SVGEllipse override this, build their own instance and call
		// prepareClone.
		throw new CloneNotSupportedException();
	}

	/**
	 * Copy values to new node.
	 */
	protected void prepareClone(Node copy) {
		copy.id = this.id;
		// The parent reference is shared, while the paints, matrices and bounds below are copied
		// so that edits to the copy leave the original alone.
		copy.parent = this.parent;
		if (this.strokePaint != null) {
			copy.strokePaint = new SMPaint(this.strokePaint);
		}
		if (this.fillPaint != null) {
			copy.fillPaint = new SMPaint(this.fillPaint);
		}
		if (this.selectionPaint != null) {
			copy.selectionPaint = new SMPaint(this.selectionPaint);
		}
		if (this.matrix != null) {
			copy.matrix = new Matrix(this.matrix);
		}
		if (this.zoomMatrix != null) {
			copy.zoomMatrix = new Matrix(this.zoomMatrix);
		}
		copy.visible = this.visible;
		if (this.bounds != null) {
			copy.bounds = new RectF(this.bounds);
		}
	}

	/**
	 * Maps (x1, y1) through the node's matrix and checks whether it lies within
	 * tolerance of (x2, y2).
	 */
	protected final boolean arePointsEqual(float x1, float y1, float x2, float y2, float tolerance) {
		// The first point is mapped before comparing, and a distance equal to tolerance still
		// counts. With a translation of (10, 0), the point (0, 0) is compared as (10, 0).
		float[] point = {x1, y1};
		if (this.matrix != null) {
			this.matrix.mapPoints(point);
		}
		return ImagingAlgorithms.dist(point[0], point[1], x2, y2) <= tolerance;
	}

	public boolean isRoot() {
		return this.parent == null;
	}

	public SVGGroup getParent() {
		return parent;
	}

	public void setParent(SVGGroup parent) {
		this.parent = parent;
	}

	public Node find(String id) {
		// A leaf matches only its own id, and a null id never matches.
		if (this.id != null && this.id.equals(id)) {
			return this;
		} else {
			return null;
		}
	}

	public ArrayList<Node> findAllStartingWith(String idStart) {
		ArrayList<Node> result = new ArrayList<Node>();

		// Returns a fresh list holding this node or nothing; a null idStart makes startsWith throw
		// NullPointerException.
		if (id != null && id.startsWith(idStart)) {
			result.add(this);
		}
		return result;
	}

	public abstract RectF measure();

	/** The style attribute of a shape: the stroke's style, then the fill's or "fill:none". */
	protected String getSVGShapeStyle() {
		final StringBuilder buildStyle = new StringBuilder();
		if (this.strokePaint != null) {
			buildStyle.append(strokePaint.getSVGStrikeStyle());
		}
		if (this.fillPaint != null) {
			buildStyle.append(fillPaint.getSVGFillStyle());
		} else {
			// Written explicitly because an SVG shape with no fill property is filled black by
			// default.
			buildStyle.append("fill:none");
		}
		return buildStyle.toString();
	}

	public abstract void serializeSVG(XmlSerializer serializer,
			boolean withUndoAttributes) throws IOException;

	public abstract Object getElementAtPosition(float x, float y,
			float tolerance);

	public String getId() {
		return id;
	}

	public SMPaint getFillPaint() {
		return fillPaint;
	}

	public SMPaint getStrokePaint() {
		return strokePaint;
	}

	@NonNull
	public Matrix getMatrix() {
		// Recreated when setMatrix(null) left it empty. The returned matrix is the node's own, so
		// editing it changes the node but does not clear the bounds cache.
		if (matrix == null) {
			this.matrix = new Matrix();
		}
		return matrix;
	}

	public boolean isVisible() {
		return visible;
	}

	public abstract void drawDecorations(Canvas canvas, Matrix zoomMatrix,
			float strokeWidth);

	public abstract Object findAndManipulatePoints(Object foundElementTag,
			float x, float y, float wdx, float wdy, float tolerance);

	public void setId(String newId) {
		this.id = newId;
	}

	public void setMatrix(Matrix matrix) {
		// Stored by reference; clearing bounds makes the next getCachedBounds measure again.
		this.matrix = matrix;
		this.bounds = null;
	}

	public void saveZoomMatrix() {
		zoomMatrix = new Matrix();
		if (matrix != null) {
			// Values are copied rather than the reference, so later edits to matrix leave the
			// saved copy unchanged; a null matrix saves identity.
			float[] zoomMatrixValues = new float[9];
			matrix.getValues(zoomMatrixValues);
			zoomMatrix.setValues(zoomMatrixValues);
		}
	}
	
	public void loadSavedZoomMatrix() {
		// Restores a value copy, or identity if nothing was saved.
		matrix = new Matrix();
		if (zoomMatrix != null) {
			float[] zoomMatrixValues = new float[9];
			zoomMatrix.getValues(zoomMatrixValues);
			matrix.setValues(zoomMatrixValues);
		}
	}
	
	public void resetZoom () {
		matrix=new Matrix();
	}

	public void setFillPaint(SMPaint fillPaint) {
		this.fillPaint = fillPaint;
	}

	public void setStrokePaint(SMPaint strokePaint) {
		this.strokePaint = strokePaint;
		// Drops the derived paint so the next getSelectionPaint rebuilds it from the new stroke.
		this.selectionPaint=null;
	}
	

	public void setVisibility(boolean visible) {
		this.visible = visible;
	}

	@NonNull
	public RectF getBounds() {
		// measure() refreshes the cache; a copy is returned so callers cannot alter it, and null
		// bounds give an empty rectangle.
		measure();
		if (bounds == null) {
			return new RectF();
		}
		return new RectF(bounds);
	}

	/**
	 * Returns the cached bounds; measures only if none are cached.
	 */
	@NonNull
	public RectF getCachedBounds() {
		// Returns the cached object itself, not a copy, when present.
		return (bounds != null) ? bounds : getBounds();
	}

	public float getBoundsInset() {
		if (strokePaint == null) {
			return 2;
		} else {
			// The result is negative so that insetting a RectF by it grows the rectangle. Only the
			// horizontal scale is used: stroke width 2 with scale x 1.5 gives -2 × 1.5 × 4 = -12.
			// With no stroke paint the result is +2.
			float result = strokePaint.getStrokeWidth() * -1;
			this.getMatrix().getValues(tempValues);
			result = result * tempValues[Matrix.MSCALE_X] * MAX_PRESSURE_FACTOR; // Pressure-sensitive
																	// pens
			return result;
		}
	}

	@NonNull
	public SMPaint getSelectionPaint() {
		if (selectionPaint == null) {
			// Copying the stroke paint keeps its width and style; colour and a blur of 4× the
			// width are then applied, so width 3 gives blur radius 12.
			if (strokePaint != null) {
				selectionPaint = new SMPaint(strokePaint);
			} else {
				selectionPaint = new SMPaint();
				selectionPaint.setStrokeWidth(4);
			}
			selectionPaint.setColor(0xFF00FF00);
			@SuppressWarnings("deprecation")
			MaskFilter aMaskFilter = new BlurMaskFilter(
					4 * selectionPaint.getStrokeWidth(), BlurMaskFilter.Blur.NORMAL);
			selectionPaint.setMaskFilter(aMaskFilter);
		}
		return selectionPaint;
	}

	public void draw(Canvas canvas, boolean drawallElements) {
		this.draw(canvas, drawallElements, false);
	}

	public Picture createPicture() {
		// Records only this node.
		return createPicture(false, this);
	}

	public Picture createPicture(final boolean drawAllElements,
			final String... elementIdsToDraw) {
		return createPicture(drawAllElements, Arrays.asList(elementIdsToDraw));
	}

	public Picture createPicture(boolean drawAllElements,
			List<String> elementIdsToDraw) {
		ArrayList<Node> existingElementsToDraw = new ArrayList<Node>();
		// Ids that find cannot resolve are skipped without error; on a leaf node only its own id
		// resolves.
		for (String nodeId : elementIdsToDraw) {
			Node node = this.find(nodeId);
			if (node != null) {
				existingElementsToDraw.add(node);
			}
		}
		return createPicture(drawAllElements, existingElementsToDraw);
	}

	public float getStrokeWidth() {
		// Stroke width 2 gives 8; no stroke paint gives 1 × 4 = 4.
		return ((strokePaint != null) ? strokePaint.getStrokeWidth() : 1) * MAX_PRESSURE_FACTOR; // Pressure-sensitive pens
	}

	public Picture createPicture(boolean drawAllElements,
			Node elementToDraw) {
		ArrayList<Node> elementsToDraw = new ArrayList<Node>();
		elementsToDraw.add(elementToDraw);
		return createPicture(drawAllElements, elementsToDraw);
	}

	public Picture createPicture(boolean drawAllElements,
			ArrayList<Node> elementsToDraw) {
		// Clearing the cache makes the picture size follow the current geometry. Sizes are rounded
		// up, so a width of 10.2 records at 11.
		bounds = null;
		Picture picture = new Picture();

		Canvas c = picture.beginRecording(
				(int) Math.ceil(this.getBounds().width()),
				(int) Math.ceil(this.getBounds().height()));
		for (Node node : elementsToDraw) {
			node.draw(c, drawAllElements);
		}
		picture.endRecording();
		return picture;
	}
	
	public void setOnActivePage (boolean onActivePage) {
		this.onActivePage=onActivePage;
	}
	
	public boolean isOnActivePage() {
		return onActivePage;
	}
}
