package net.soldavia.scribmasterlib.filter;

import android.graphics.Matrix;

import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPath;

/**
 * Filter which forces the new point to have the same
 *         x or y axis as the first point in the path. Used for rectangle and
 *         ellipse.
 * 
 */
public class SymmetryFilter implements IMovementFilter {

	@Override
	public Point filter(float x, float y, SMPath path, Matrix zoomMatrix,
			DrawingConstants.FormMode mode) {
		Point p = new Point(x, y);
		Point firstTouch = path.getFirstPoint();
		if (firstTouch != null) {
			float diffX = firstTouch.x - x;
			float diffY = firstTouch.y - y;
			switch (mode) {
			case LINE:
				// Snaps to horizontal or vertical along the dominant axis. Ties go vertical.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					p.y = firstTouch.y;
				} else {
					p.x = firstTouch.x;
				}

				break;
			case RECTANGLE:
			case OVAL:
				// Makes the shorter side as long as the longer one, giving a square or circle.
				// Example: first (0,0), touch (10,-3) gives (10,-10). If the minor difference is
				// 0, signum is 0 and that side collapses.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					p.y = firstTouch.y + Math.abs(diffX) * Math.signum(diffY)
							* -1.0f;
				} else {
					p.x = firstTouch.x + Math.abs(diffY) * Math.signum(diffX)
							* -1.0f;
				}

				break;
			default:
				break;
			}
		}
		return p;
	}

}
