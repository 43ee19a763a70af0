/*
 * Circle leaf node given by centre and radius in its own coordinates. draw paints fill then stroke
 * under the node matrix inside a save/restore pair. measure returns the untransformed square
 * around the circle. serializeSVG writes a circle element with transform, centre, radius and
 * style. Hit testing, point editing and decorations return null or do nothing.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.IOException;

import net.soldavia.scribmasterlib.svgexport.SVGTool;

import org.xmlpull.v1.XmlSerializer;

public class SVGCircle extends Node {
	private float centerX;
	private float centerY;
	private float radius;

	public SVGCircle(String id) {
		super(id);
	}

	/**
	 * 
	 * @param x
	 *            center x
	 * @param y
	 *            center y
	 * @param r
	 *            radius
	 */
	public void setCircle(final float x, final float y, final float r) {
		this.centerX = x;
		this.centerY = y;
		this.radius = r;
	}

	@Override
	public void drawDecorations(Canvas canvas, Matrix zoomMatrix,
			float strokeWidth) {
	}

	@Override
	public Object getElementAtPosition(float x, float y, float tolerance) {
		return null;
	}

	@Override
	public Object findAndManipulatePoints(Object foundElementTag, float x,
			float y, float wdx, float wdy, float tolerance) {
		return null;
	}

	@Override
	public void draw(Canvas canvas, boolean forceVisible, boolean highlightPath) {
		if (isVisible() || forceVisible) {
			// save/restore keeps the concatenated matrix from affecting later draws on the same
			// canvas.
			canvas.save();
			if (matrix != null) {
				canvas.concat(matrix);
			}
			// Fill is drawn first so that the stroke lies on top.
			if (fillPaint != null) {
				canvas.drawCircle(centerX, centerY, radius, fillPaint);
			}
			if (strokePaint != null) {
				canvas.drawCircle(centerX, centerY, radius, strokePaint);
			}
			canvas.restore();
		}
	}

	@Override
	public RectF measure() {
		// Ignores the matrix and the stroke width: centre (5, 5) with radius 3 gives (2, 2, 8, 8).
		this.bounds = new RectF();
		this.bounds.set(centerX - radius, centerY - radius, centerX + radius,
				centerY + radius);
		return this.bounds;
	}

	@Override
	public void serializeSVG(XmlSerializer serializer, boolean forExport)
			throws IOException {
		serializer.startTag("", "circle");
		if (this.matrix != null) {
			// getMatrix is used here; the transform is written even when it is identity.
			serializer.attribute("", "transform", SVGTool.getMatrixString(getMatrix()));
		}
		serializer.attribute("", "cx", Float.toString(centerX));
		serializer.attribute("", "cy", Float.toString(centerY));
		serializer.attribute("", "r", Float.toString(radius));
		serializer.attribute("", "style", getSVGShapeStyle());
		serializer.endTag("", "circle");
	}

}
