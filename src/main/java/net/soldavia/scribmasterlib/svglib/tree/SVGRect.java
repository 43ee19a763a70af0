/*
 * Rectangle node that builds its SMPath as four line segments, with the last one returning to the
 * start. It turns off hit testing, decorations and point editing by overriding them to return null
 * or do nothing.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.Canvas;
import android.graphics.Matrix;

import net.soldavia.scribmasterlib.primitives.SMPath;

public class SVGRect extends SVGPath implements ITransformablePoints {

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public SVGRect(String id) {
		super(id);
	}

	/**
	 * Builds the path from a corner plus size. For example, (10, 20, 30, 40) traces (10,20),
	 * (40,20), (40,60), (10,60) and back to (10,20).
	 */
	public void setRect(float x, float y, float width, float height) {
		path = new SMPath();
		path.moveTo(x, y);
		path.lineTo(x + width, y);
		path.lineTo(x + width, y + height);
		path.lineTo(x, y + height);
		path.lineTo(x, y);
	}
	
	/**
	 * Builds the same outline from edge coordinates instead of width and height.
	 */
	public void setAbsoluteRect(float left, float top, float right, float bottom) {
		path = new SMPath();
		path.moveTo(left, top);
		path.lineTo(right,top);
		path.lineTo(right,bottom);
		path.lineTo(left, bottom);
		path.lineTo(left,top);
	}

	@Override
	public Object getElementAtPosition(float x, float y, float distThreshold) {
		return null;
	}

	@Override
	public void drawDecorations(Canvas canvas, Matrix m, float dpFactor) {
	}

	@Override
	public Object findAndManipulatePoints(Object toModify, float ox, float oy, float x, float y, float distThreshhold) {
		return null;
	}

	@Override
	public void resetMatrix() {
		this.matrix = new Matrix();
		
	}
}
