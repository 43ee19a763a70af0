package net.soldavia.scribmasterlib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;

import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.Point;

/**
 * Defines algorithmic support methods for the other modules
 */
public final class ImagingAlgorithms {
	/**
	 * Shared by every clearBitmap call, which rebinds it to the bitmap passed in.
	 */
	static final Canvas canvas = new Canvas();
	public static final int QUAD_STEPS = 12;
	/**
	 * 1/12, about 0.0833. The Bezier samplers use t = STEP..1, so the start point (t = 0) is never
	 * emitted and the last sample is the end point.
	 */
	public static final float STEP = 1f / QUAD_STEPS;

	/**
	 * Linear interpolation: f = 0 gives a, f = 1 gives b; interpol(2, 10, 0.25) = 4.
	 */
	public static final float interpol(float a, float b, float f) {
		return a + f * (b - a);
	}

	public static final float MIN_LENGTH_FOR_CURVIFY = 3f;

	/**
	 * Calculates distance between two points
	 * 
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * @return
	 */
	public static final float dist(float x0, float y0, float x1, float y1) {
		float dx = x1 - x0;
		float dy = y1 - y0;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public static final boolean areColorsSimilar(int c1, int c2,
			double similarityLimit) {
		double similarity = getColorSimilarity(c1, c2);

		return similarity >= similarityLimit;
	}

	/**
	 * 1.0 for identical colours down to 0 for black against white: one minus the weighted RGB
	 * distance of the colours as shown over white, over its largest value (about 765).
	 */
	public static final double getColorSimilarity(int c1, int c2) {

		double similarity = 1.0d;

		if (c1 == c2)
			return similarity;
		else {
			int r, g, b;
			Color color1 = getRGBA(c1);
			Color color2 = getRGBA(c2);
			for (Color c : new Color[] { color1, color2 }) {
				c.r = 255 - c.a * (255 - c.r) / 255;
				c.g = 255 - c.a * (255 - c.g) / 255;
				c.b = 255 - c.a * (255 - c.b) / 255;
			}
			// weighted distance of the color channels

			double rmean = (color1.r + color2.r) / 2;
			r = color1.r - color2.r;
			g = color1.g - color2.g;
			b = color1.b - color2.b;

			// rmean comes from integer division, so red channels 0 and 255 give 127, not 127.5.
			similarity = 1 - Math
					.sqrt((2 + rmean / 256) * r * r + 4 * g * g
							+ (2 + (255 - rmean) / 256) * b * b) / 765;

			return similarity;

		}
	}

	/**
	 * The bitmap must be mutable, since Canvas.setBitmap rejects immutable bitmaps.
	 */
	public static void clearBitmap(Bitmap bitmap) {
		canvas.setBitmap(bitmap);
		clearBitmapInCanvas(canvas);
	}

	public static void clearBitmapInCanvas(Canvas canvas) {
		// CLEAR ignores the color and sets every pixel to fully transparent.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
	}

	public static final float SMOOTH_VALUE = 0.4f;

	/**
	 * Treats the destinations as knots of a smooth spline and turns LINE_TO actions into CUBIC_TO
	 * with matching control points. size is the number of segments; with fewer than three actions
	 * nothing changes.
	 */
	public static void setCurveControlPoints(PathAction[] pathActions) {

		int size = pathActions.length - 1;
		if (size < 2)
			return;

		float[] rhs = new float[size];
		// Interior rows are 4*P[i] + 2*P[i+1], the first row P[0] + 2*P[1], the last row
		// (8*P[size-1] + P[size]) / 2.
		for (int x = 1; x < size - 1; x++)
			rhs[x] = 4 * pathActions[x].getDestX() + 2
					* pathActions[x + 1].getDestX();

		rhs[0] = pathActions[0].getDestX() + 2 * pathActions[1].getDestX();
		rhs[size - 1] = (8 * pathActions[size - 1].getDestX() + pathActions[size]
				.getDestX()) / 2.0f;
		// Get first control points
		float[] cp1x = getFirstControlPoints(rhs);

		// Same for the y coordinates
		for (int x = 1; x < size - 1; x++)
			rhs[x] = 4 * pathActions[x].getDestY() + 2
					* pathActions[x + 1].getDestY();
		rhs[0] = pathActions[0].getDestY() + 2 * pathActions[1].getDestY();
		rhs[size - 1] = (8 * pathActions[size - 1].getDestY() + pathActions[size]
				.getDestY()) / 2.0f;
		// Get first control points
		float[] cp1y = getFirstControlPoints(rhs);

		// now update path Actions
		for (int x = 0; x < size; x++) {

			if (pathActions[x + 1].getType() == PathAction.PathActionType.LINE_TO) {
				// only change segments of type line_to

				float endx = pathActions[x + 1].getDestX();
				float endy = pathActions[x + 1].getDestY();
				pathActions[x + 1].x = cp1x[x];
				pathActions[x + 1].y = cp1y[x];
				if (x < size - 1) {
					// The second control point mirrors the next segment's first control point
					// through the knot, keeping the tangent continuous: knot 10 and next control
					// 12 give 8.
					pathActions[x + 1].x2 = 2 * pathActions[x + 1].getDestX()
							- cp1x[x + 1];
					pathActions[x + 1].y2 = 2 * pathActions[x + 1].getDestY()
							- cp1y[x + 1];
				} else {
					pathActions[x + 1].x2 = (pathActions[size].getDestX() + cp1x[size - 1]) / 2;
					pathActions[x + 1].y2 = (pathActions[size].getDestY() + cp1y[size - 1]) / 2;
				}

				pathActions[x + 1].setType(PathAction.PathActionType.CUBIC_TO);
				pathActions[x + 1].setDestX(endx);
				pathActions[x + 1].setDestY(endy);
			}

		}

	}

	/// <summary>
	/// Solves a tridiagonal system for one of coordinates (x or y)
	/// of first Bezier control points
	/// </summary>
	/// <param name="rhs">Right hand side vector</param>
	/// <returns>Solution vector</returns>
	public static float[] getFirstControlPoints(float[] rhs) {
		{
			// Thomas algorithm for a tridiagonal system with off-diagonals 1 and diagonal 2, then
			// 4, and 3.5 in the last row. rhs must not be empty; a one-element rhs gives rhs[0] /
			// 2.
			int n = rhs.length;
			float[] x = new float[n]; // Solution vector
			float[] tmp = new float[n]; // Temp workspace
			float b = 2.0f;

			x[0] = rhs[0] / b;
			for (int i = 1; i < n; i++) {// Decomposition and forward
											// substitution
				tmp[i] = 1 / b;
				b = (i < n - 1 ? 4.0f : 3.5f) - tmp[i];
				x[i] = (rhs[i] - x[i - 1]) / b;
			}
			for (int i = 1; i < n; i++)
				x[n - i - 1] -= tmp[n - i] * x[n - i]; // Backsubstitution

			return x;
		}
	}

	/**
	 * returns color channels of a given rgba color int number
	 * 
	 * @param colorInt
	 * @return
	 */
	public static Color getRGBA(int colorInt) {
		// Packed ARGB with alpha in the high byte: 0x80FF0000 gives a = 128, r = 255, g = 0, b =
		// 0. The mask drops the sign extension of >>.
		Color c = new Color();

		c.a = ((colorInt >> 24) & 0x000000FF);
		c.r = ((colorInt >> 16) & 0x000000FF);
		c.g = ((colorInt >> 8) & 0x000000FF);
		c.b = ((colorInt >> 0) & 0x000000FF);

		return c;
	}

	public static RectF computeLayout(Matrix curMatrix, RectF rect) {


		// Works on a copy so the caller's rect stays unchanged; a null matrix returns the plain
		// copy.
		RectF result = new RectF(rect);
		if (curMatrix != null)
			curMatrix.mapRect(result);
		return result;

	}

	public static int[] centerOfDrawable(Bitmap bm) {
		return new int[] { bm.getWidth() / 2, bm.getHeight() / 2 };
	}

	public static float[] getMappedValueArrayFor(float px, float py, Matrix m) {
		float[] myPoint = new float[2];
		myPoint[0] = px;
		myPoint[1] = py;
		if (m != null) {
			// If m cannot be inverted, invert leaves this identity matrix untouched and the point
			// comes back unchanged.
			Matrix invMatrix = new Matrix();
			m.invert(invMatrix);

			invMatrix.mapPoints(myPoint);
		}
		return myPoint;
	}

	/**
	 * Quadratic Bezier sampled at 12 points, t = 1/12 .. 1; result[11] equals (x1, y1).
	 */
	public static PointF[] calcBezierSegments(float x0, float y0, float cpx1,
			float cpy1, float x1, float y1) {
		PointF[] result = new PointF[QUAD_STEPS];

		for (int i = 0; i < QUAD_STEPS; i++) {
			float t = (i + 1) * STEP;
			float oneMinusT = 1 - t;
			float omtquad = (oneMinusT) * (oneMinusT);
			float factor2 = 2 * oneMinusT * t;
			float tquad = t * t;

			result[i] = new PointF(omtquad * x0 + factor2 * cpx1 + tquad * x1,
					omtquad * y0 + factor2 * cpy1 + tquad * y1);
		}
		return result;

	}

	public static PointF[] calcCubicBezierSegments(float x0, float y0,
			float cpx1, float cpy1, float cpx2, float cpy2, float x1, float y1) {
		PointF[] result = new PointF[QUAD_STEPS];

		for (int i = 0; i < QUAD_STEPS; i++) {
			float t = (i + 1) * STEP;
			// a = (1-t)^3, b = t(1-t)^2, c = t^2(1-t), d = t^3, with the factor 3 applied below.
			// At t = 0.5 the weights are 0.125, 0.375, 0.375, 0.125.
			float a = -t * -t * -t + 3 * t * t - 3 * t + 1;
			float b = (t * t - 2 * t + 1) * t;
			float c = (t * t) * (1 - t);
			float d = t * (t * t);

			result[i] = new PointF(a * x0 + 3 * b * cpx1 + 3 * c * cpx2 + d
					* x1, a * y0 + b * 3 * cpy1 + 3 * c * cpy2 + d * y1);
		}
		return result;

	}

	public static boolean lineIntersectsRect(PointF start, PointF end, RectF rect) {
		boolean result = false;

		if (lineIntersectsLine(start, end, new PointF(rect.left, rect.top),
				new PointF(rect.right, rect.top)))
			return true;

		if (lineIntersectsLine(start, end, new PointF(rect.right, rect.top),
				new PointF(rect.right, rect.bottom)))
			return true;

		if (lineIntersectsLine(start, end,
				new PointF(rect.right, rect.bottom), new PointF(rect.left,
						rect.bottom)))
			return true;

		if (lineIntersectsLine(start, end, new PointF(rect.left, rect.bottom),
				new PointF(rect.left, rect.top)))
			return true;

		// The edge tests miss a segment lying wholly inside the rect, so the endpoints are checked
		// as well.
		if (rect.contains(start.x, start.y))
			return true;
		if (rect.contains(end.x, end.y))
			return true;

		return result;
	}

	/**
	 * r is the position along the first segment, s along the second; both are tested inclusive in
	 * [0, 1], so touching endpoints count as an intersection.
	 */
	public static boolean lineIntersectsLine(PointF l1p1, PointF l1p2,
			PointF l2p1, PointF l2p2) {
		float q = (l1p1.y - l2p1.y) * (l2p2.x - l2p1.x) - (l1p1.x - l2p1.x)
				* (l2p2.y - l2p1.y);
		float d = (l1p2.x - l1p1.x) * (l2p2.y - l2p1.y) - (l1p2.y - l1p1.y)
				* (l2p2.x - l2p1.x);

		// Parallel, collinear (even overlapping) and zero-length segments all give d = 0 and
		// report no intersection.
		if (d == 0) {
			return false;
		}

		float r = q / d;

		q = (l1p1.y - l2p1.y) * (l1p2.x - l1p1.x) - (l1p1.x - l2p1.x)
				* (l1p2.y - l1p1.y);
		float s = q / d;

		if (r < 0 || r > 1 || s < 0 || s > 1) {
			return false;
		}

		return true;

	}

	/**
	 * Distance between the first two pointers of the event, 5 if there are
	 * fewer than two pointers.
	 * 
	 * @param event
	 * @return
	 */
	public static float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		if (event.getPointerCount() < 2) {
			return 5;
		}
		x = event.getX(0) - event.getX(1);
		y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);

	}

	public static class Color {
		public int r;

		public int g;
		public int b;
		public int a;

	}

	/**
	 * Calculate the midpoint between the last two touches on the screen,
	 * eg for pinching
	 * 
	 * @param point
	 * @param event
	 */
	public static void midPoint(Point point, MotionEvent event) {
		// With one pointer the midpoint is that pointer's position.
		if (event.getPointerCount() < 2) {
			point.set(event.getX(), event.getY());
		} else {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

}
