/*
 * Renders a path by stamping marks along it. draw walks the path's actions, breaking quadratic and
 * cubic curves into straight pieces through ImagingAlgorithms, and drawMarkerSegment steps along
 * each piece, interpolating position and pressure and calling the subclass's drawPoint at every
 * step. Pressures stored in the actions are relative and are scaled by the paint's stroke width.
 * The derived stamping paint is cached across draw calls until a different paint object is passed.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import net.soldavia.scribmasterlib.primitives.DrawPressurePathConstants;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.utils.ImagingAlgorithms;

/**
 * Abstract parent class for strategies that draw the path by drawing items at
 * the position of the path nodes.
 */
public abstract class DrawMarkerPathStrategy implements
		DrawPressurePathConstants, IDrawPathStrategy {

	public DrawMarkerPathStrategy(SMPath p) {
		this.path = p;
	}

	@Override
	public boolean postProcess() {
		return false;
	}

	protected SMPath path;
	protected static final float THRESH = 4;
	protected static final float SLOPE = 0.1f;
	/**
	 * Smallest step between stamps, and the gap to the segment end above which one extra stamp is
	 * placed there.
	 */
	protected static final float MIN = 1f;

	protected Rect penFrame = null;

	protected final RectF tmpRF = new RectF();

	protected SMPaint localPaint = null;

	protected SMPaint bufferPaint = null;

	public abstract void drawPoint(Canvas canvas, float curX, float curY,
			float p, SMPaint lPaint);

	/**
	 * With pressure 16 at both ends over a segment 10 long the step is 2, so stamps land at 0, 2,
	 * 4, 6, 8 and 10; a zero-length segment still gets one stamp at its start, since the loop body
	 * runs once with phi 0.
	 */
	private void drawMarkerSegment(Canvas c, SMPaint pPaint, float startX,
			float startY, float endX, float endY, float startPressure,
			float endPressure, boolean inner) {
		float x = startX;
		float y = startY;
		float p = startPressure;
		float dist = ImagingAlgorithms.dist(startX, startY, endX, endY);
		// step size grows with the interpolated pressure
		for (float covered = 0; covered <= dist; covered += Math.max(MIN, p / 8)) {
			float phi = (covered == 0) ? 0 : covered / dist;
			p = ImagingAlgorithms.interpol(startPressure, endPressure, phi);
			x = ImagingAlgorithms.interpol(startX, endX, phi);
			y = ImagingAlgorithms.interpol(startY, endY, phi);
			drawPoint(c, x, y, p, localPaint);
		}
		// Catches a last step that stopped short: with step 4 over length 10 the loop ends at 8, 2
		// short, so the end gets a stamp.
		if (ImagingAlgorithms.dist(x, y, endX, endY) > MIN)
			drawPoint(c, endX, endY, endPressure, localPaint);
	}

	@Override
	public void draw(Canvas canvas, SMPaint paint, int startWithAction) {

		float startX = 0;
		float startY = 0;

		// Reference comparison: the tinted copy is rebuilt only when a different paint object
		// arrives. The SRC_IN filter recolors each stamp, including alpha-only bitmaps, to the pen
		// color.
		if (bufferPaint == null || paint != bufferPaint) {
			localPaint = new SMPaint(paint);
			localPaint.setColorFilter(new PorterDuffColorFilter(paint
					.getColor(), PorterDuff.Mode.SRC_IN));
			localPaint.setStyle(Paint.Style.FILL);
			localPaint.setAntiAlias(true);
			localPaint.setFilterBitmap(true);
			localPaint.setDither(true);
			bufferPaint = paint;
		}

		float sw = paint.getStrokeWidth();
		int index = 0;
		float startPressure = 0;
		for (PathAction action : path.getAllActions()) {
			// Actions before startWithAction draw nothing but still advance the start point and
			// pressure below, so drawing resumes from the right place.
			if (index >= startWithAction) {
				switch (action.getType()) {
				case MOVE_TO:
					// Draws nothing; the next segment starts from this action's own pressure.
					break;
				case LINE_TO:
					// Only straight lines taper, from the previous action's pressure to this
					// one's; e.g. 0.5 then 1.0 with stroke width 20 grows stamps from 10 to 20.
					drawMarkerSegment(canvas, localPaint, startX, startY,
							action.x, action.y,
							startPressure, action.pressure * sw, true);
					break;
				case CUBIC_TO:
					PointF pCub[] = ImagingAlgorithms.calcCubicBezierSegments(startX,
							startY,
							action.x,
							action.y,
							action.x2,
							action.y2,
							action.getDestX(),
							action.getDestY());
					// Curve pieces use this action's pressure throughout, starting from the
					// previous end point to the first computed point.
					drawMarkerSegment(canvas, localPaint, startX,
							startY, pCub[0].x, pCub[0].y,
							action.pressure * sw, action.pressure * sw, true);
					for (int i = 1; i < pCub.length; i++) {
						PointF fromPoint = pCub[i - 1];
						PointF toPoint = pCub[i];
						drawMarkerSegment(canvas, localPaint, fromPoint.x,
								fromPoint.y, toPoint.x, toPoint.y, action.pressure * sw,
								action.pressure * sw, true);
					}
					break;
				case QUAD_TO:
					PointF pQuad[] = ImagingAlgorithms.calcBezierSegments(startX,
							startY,
							action.x,
							action.y,
							action.getDestX(),
							action.getDestY());
					drawMarkerSegment(canvas, localPaint, startX,
							startY, pQuad[0].x, pQuad[0].y,
							action.pressure * sw, action.pressure * sw, true);
					for (int i = 1; i < pQuad.length; i++) {
						PointF fromPoint = pQuad[i - 1];
						PointF toPoint = pQuad[i];
						drawMarkerSegment(canvas, localPaint, fromPoint.x,
								fromPoint.y, toPoint.x, toPoint.y, action.pressure * sw,
								action.pressure * sw, true);
					}
					break;
				default:
					break;
				}
			}
			startX= action.getDestX();
			startY= action.getDestY();
			startPressure = action.pressure * sw;
			index++;
		}
	}

	/**
	 * Ignores all arguments; returns a new SMPath built from the path with every marker's actions
	 * appended.
	 */
	@Override
	public SMPath getSaveReadyPath(SMPaint paint, float sx, boolean buffer) {
		SMPath newPath = new SMPath(path);
		for (SMPath p: path.getMarkers()) {
			newPath.getActions().addAll(p.getActions());
		}
		return newPath;
	}

}
