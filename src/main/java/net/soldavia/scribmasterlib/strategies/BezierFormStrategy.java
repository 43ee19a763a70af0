/*
 * Turns a drag into one editable cubic Bezier form. Each move rebuilds the path from its first
 * point to the finger, with control points taken from the touch-down position and the finger.
 * Lifting the finger selects the new path and, when a listener is set, switches to selection mode
 * with manipulation points shown.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Matrix;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;

public class BezierFormStrategy extends SimplePathFormStrategy {

	boolean usePressure;
	/**
	 * Touch-down position, fixed in the constructor and mixed into the first control point on
	 * every move.
	 */
	float startX;
	float startY;
	
	public BezierFormStrategy(float x, float y, PenStyle pen, DrawView drawView) {
		super(pen,drawView);
		startX = x;
		startY = y;
	}

	@Override
	public boolean touchMove(float x, float y, float pressure, SMPath path) {
		Point p = path.getFirstPoint();
		if (p != null) {
			// Clearing before rebuilding keeps only the latest curve; e.g. start (10,20) and
			// finger (30,40) give controls (30,20) and (40,30), ending at (30,40).
			path.reset();
			path.moveTo(p.x, p.y);
			// control points deliberately mix x and y so the form bends
			float x1 = (startY+y)/2;
			float y1 = (startX+x)/2;
			if (usePressure) path.cubicTo(x1, y1,y,x,x,y,pressure);
			else path.cubicTo(x1, y1,y,x,x,y);
		}
		return true;
	}

	@Override
	public boolean useFilter() {
		return false;
	}
	
	@Override
	public Node touchUp(SMPath path, SMPaint penPaint, SMPaint fillPaint,
			Matrix invMatrix) {
		Node newNode = super.touchUp(path, penPaint, fillPaint, invMatrix);
		layerContainer.deselectAll();
		layerContainer.addSelected(this.path);
		if (listener!=null){
			listener.switchToSelectionMode(true);
			drawView.setShowManipulationPoints(true);
		}
		return newNode;
	}

	@Override
	public boolean redraw() {
		return true;
	}

	@Override
	public boolean drawCursor(Canvas canvas) {
		return false;
	}
	
	

}
