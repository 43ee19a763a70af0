/*
 * Ellipse leaf node stored as its bounding rectangle. It draws fill then stroke under the node
 * matrix and measures with a stroke margin. serializeSVG turns the rectangle into centre and
 * radii. As an ITransformablePoints, scale-and-translate matrices are baked into the rectangle,
 * while others are appended to the node matrix.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;

import net.soldavia.scribmasterlib.svgexport.SVGTool;

import org.xmlpull.v1.XmlSerializer;

public class SVGEllipse extends Node implements ITransformablePoints {

	@Override
	public Object clone() throws CloneNotSupportedException {
		SVGEllipse copy = new SVGEllipse(this.id);
		super.prepareClone(copy);
		// The rectangle is copied so that transforming the clone leaves the original unchanged.
		copy.ellipseRect=new RectF(this.ellipseRect);
		return copy;
	}


	private RectF ellipseRect;

	public SVGEllipse(String id) {
		super(id);
	}

	public void setEllipse(RectF rect) {
		// Stored by reference, so transform mutates the caller's RectF in place.
		this.ellipseRect = rect;
	}

	public RectF getEllipse() {
		return this.ellipseRect;
	}

	@Override
	public Object getElementAtPosition(float x, float y, float tolerance) {
		return null;
	}

	@Override
	public void draw(Canvas canvas, boolean forceVisible) {
		draw(canvas, forceVisible, false);
	}

	@Override
	public void draw(Canvas canvas, boolean forceVisible, boolean highlightPath) {
		if (isVisible() || forceVisible) {
			canvas.save();
			if (matrix != null) {
				canvas.concat(matrix);
			}
			if (fillPaint != null) {
				canvas.drawOval(ellipseRect, fillPaint);
			}
			if (strokePaint != null) {
				canvas.drawOval(ellipseRect, strokePaint);
			}
			canvas.restore();
		}
	}

	@Override
	public RectF measure() {
		this.bounds = new RectF(this.ellipseRect);
		float strokeWidth=1;
		if (this.strokePaint!=null) {
			strokeWidth=strokePaint.getStrokeWidth();
		}
		// Each side is padded by 2 × (strokeWidth + 2): stroke 3 gives 10, so (0, 0, 20, 10)
		// becomes (-10, -10, 30, 20) before mapping. Under rotation, mapRect yields the
		// axis-aligned box around the result.
		this.bounds.top-=2*(strokeWidth+2);
		this.bounds.bottom+=2*(strokeWidth+2);
		this.bounds.left-=2*(strokeWidth+2);
		this.bounds.right+=2*(strokeWidth+2);
		if (this.matrix != null) {
			this.matrix.mapRect(bounds);
		}
		return this.bounds;
	}

	@Override
	public void serializeSVG(XmlSerializer serializer, boolean forExport)
			throws IOException {
		serializer.startTag("", "ellipse");
		if (this.matrix != null) {
			serializer
			.attribute("", "transform",
					SVGTool.getMatrixString(getMatrix()));
		} 
		// SVG ellipses need a centre and radii: the rectangle (0, 0, 20, 10) gives cx 10, cy 5, rx
		// 10, ry 5.
		serializer.attribute("", "cx",
				Float.toString(this.ellipseRect.centerX()));
		serializer.attribute("", "cy",
				Float.toString(this.ellipseRect.centerY()));
		serializer.attribute("", "rx",
				Float.toString(this.ellipseRect.width() / 2));
		serializer.attribute("", "ry",
				Float.toString(this.ellipseRect.height() / 2));
		if (this.strokePaint != null) {
			serializer.attribute("", "scribmaster:penstyle",
					strokePaint.getPenStyle().toString());
		}
		final String style = getSVGShapeStyle();
		// The style attribute is written only when it is longer than one character.
		if (style.length() > 1) {
			serializer.attribute("", "style", style);
		}
		serializer.endTag("", "ellipse");
	}

	@Override
	public void drawDecorations(Canvas canvas, Matrix zoomMatrix,
			float strokeWidth) {

	}

	@Override
	public Object findAndManipulatePoints(Object foundElementTag, float x,
			float y, float wdx, float wdy, float tolerance) {
		return null;
	}

	@Override
	public void resetMatrix() {
		// Identity is used once the geometry already carries the transform.
		this.matrix=new Matrix();
	}

	@Override
	public void transform(Matrix matrix, boolean includeStrokeWidth) {
		float[] matrixVals = new float[9];
		matrix.getValues(matrixVals);
		// When both skew terms are zero the matrix only scales and translates, so the rectangle
		// stays axis-aligned and can absorb it exactly.
		if (matrixVals[Matrix.MSKEW_X]==0 && matrixVals[Matrix.MSKEW_Y]==0) {
			// The rectangle is mapped in place: scale 2 with translation (5, 0) turns (0, 0, 10,
			// 10) into (5, 0, 25, 20). Stroke width follows only the horizontal scale.
			matrix.mapRect(ellipseRect);			
			if (includeStrokeWidth && this.strokePaint!=null) {
				this.strokePaint.setStrokeWidth(this.strokePaint.getStrokeWidth()*matrixVals[Matrix.MSCALE_X]);
			}
		} else {
			Log.w("SVGEllipse", "unsupported: rotating an ellipse!");
			// The matrix is applied after the node's existing matrix instead of being baked into
			// the rectangle.
			this.getMatrix().postConcat(matrix);
		}
	}

}
