/*
 * Records drawing commands as a list of PathAction objects and, for pen styles that render
 * natively, mirrors each command into an android Path. The pen style picks a draw strategy from
 * DrawPathStrategyFactory and, through setUseNativePath, decides whether the Path is fed. draw
 * fills the Path and hands stroking to the strategy. Marker sub-paths are transformed, copied and
 * rebuilt along with their owner. Path, tempValues and drawStrategy are transient, so readObject
 * calls recreateNativePath to replay the actions and apply any stored matrices. filter,
 * simpleConvertToBezier and reduce rewrite only the actions; the Path follows them only after
 * recreateNativePath.
 */
package net.soldavia.scribmasterlib.primitives;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import net.soldavia.scribmasterlib.primitives.PathAction.PathActionType;
import net.soldavia.scribmasterlib.strategies.DrawPathStrategyFactory;
import net.soldavia.scribmasterlib.strategies.IDrawPathStrategy;
import net.soldavia.scribmasterlib.utils.ImagingAlgorithms;

public final class SMPath implements Serializable {

	public static final float MAXSTROKEWIDTH_ADD = 2f;
	public static final float STROKEWIDTH_FACTOR = 2f;
	public static final float EPSILON = 3f;
	public static final float STEP = .125f;
	public static final int QUAD_STEPS = 8;

	private static final long serialVersionUID = -5974912367682897467L;
	protected transient Path path;
	/** boolean for native path rendering*/
	protected boolean useNativePath = false;
	/** is the path to be exported as a filled path*/
	protected boolean filledFormExportPath = false;
	/**
	 * Scratch buffer for Matrix.getValues, which needs nine entries.
	 */
	protected transient float[] tempValues = new float[9];
	/**
	 * The recorded commands; bounds, hit tests, smoothing and the native rebuild all read from
	 * this list.
	 */
	LinkedList<PathAction> actions = new LinkedList<PathAction>();

	/**
	 * Buffer reused by getAllActions; its contents are overwritten on every call made while
	 * markers exist.
	 */
	LinkedList<PathAction> allActions = new LinkedList<PathAction>();
	LinkedList<SMPath> markers = new LinkedList<SMPath>();
	/**
	 * Both are applied once by recreateNativePath and then set to null, so a later rebuild does
	 * not apply them again.
	 */
	float[] matrixValues = null;
	List<float[]> pendingMatrices = null;
	PenStyle penStyle = PenStyle.DRAW;
	protected transient IDrawPathStrategy drawStrategy;
	/**
	 * Kept because the Path itself is transient; recreateNativePath copies it back onto the
	 * rebuilt Path.
	 */
	Path.FillType fillType;

	/**
	 * Takes the fill type from a fresh Path's default; the default DRAW style turns native
	 * rendering on.
	 */
	public SMPath() {
		super();
		path = new Path();
		fillType = path.getFillType();
		drawStrategy = DrawPathStrategyFactory.createDrawPathStrategy(this,
				penStyle);
		setUseNativePath();
	}

	public SMPath(PenStyle style) {
		super();
		path = new Path();
		fillType = path.getFillType();
		penStyle = style;
		drawStrategy = DrawPathStrategyFactory.createDrawPathStrategy(this,
				penStyle);
		setUseNativePath();
	}

	public boolean isFilledFormExportPath() {
		return filledFormExportPath;
	}

	public void setFilledFormExportPath(boolean filledFormExportPath) {
		this.filledFormExportPath = filledFormExportPath;
	}

	public boolean isUseNativePath() {
		return useNativePath;
	}

	public void setUseNativePath(boolean useNativePath) {
		this.useNativePath = useNativePath;
	}

	/**
	 * Creates an empty Path when none exists, so callers never get null.
	 */
	public final Path getPath() {
		if (path == null) {
			path = new Path();
		}
		return path;
	}

	public LinkedList<PathAction> getActions() {
		return actions;
	}

	public LinkedList<SMPath> getMarkers() {
		return markers;
	}

	/**
	 * With markers, rebuilds the shared buffer as this path's actions followed by each marker's
	 * own actions (not the markers of markers). Without markers, the live actions list itself is
	 * returned, so edits to it change this path.
	 */
	public LinkedList<PathAction> getAllActions() {
		if (markers.size() > 0) {
			allActions.clear();
			allActions.addAll(actions);
			for (SMPath m : markers) {
				allActions.addAll(m.getActions());
			}
			return allActions;
		} else {
			return actions;
		}
	}

	/**
	 * A snapshot: later edits to the path are not reflected in it.
	 */
	public List<PathAction> getImmutableActions() {
		return ImmutableList.copyOf(actions);
	}

	public PenStyle getPenStyle() {
		return penStyle;
	}

	/**
	 * The existing Path is not replayed here, so switching to a native style leaves the Path
	 * without the earlier commands until recreateNativePath runs.
	 */
	public void setPenStyle(PenStyle penStyle) {
		this.penStyle = penStyle;
		this.drawStrategy = DrawPathStrategyFactory.createDrawPathStrategy(
				this, penStyle);
		setUseNativePath();
	}

	/**
	 * inspects the pen style and set useNative Path if needed. Please call when
	 * drawstrategy changes
	 */
	public void setUseNativePath() {
		// Only these five styles draw through the native Path; all other styles keep just the
		// action list.
		if (penStyle == PenStyle.DRAW || penStyle == PenStyle.BLUR
				|| penStyle == PenStyle.EMBOSS || penStyle == PenStyle.ERASE
				|| penStyle == PenStyle.DRAW_FILLEDPATH) {
			useNativePath = true;
			if (path == null) {
				path = new Path();
			}
		} else {
			useNativePath = false;
		}
	}

	public void transform(Matrix m, boolean transformLineWidth) {

		// Non-native paths skip the Path. The actions are always transformed, and so are
		// markers, through the recursion below.
		if (this.useNativePath) {
			path.transform(m);
		}

		for (PathAction pa : actions) {
			pa.transform(m);
		}

		m.getValues(tempValues);

		for (SMPath p : markers) {
			p.transform(m, transformLineWidth);
		}
	}

	public int getSize() {
		return actions.size();
	}

	/**
	 * Returns null for an empty path; reads the x and y fields of the first action.
	 */
	public Point getFirstPoint() {
		if (actions.size() == 0) {
			return null;
		} else {
			PathAction pa = actions.getFirst();
			return new Point(pa.x, pa.y);
		}
	}

	/**
	 * Native paths use the exact Path bounds. Otherwise the box spans all destination points
	 * except CLOSE actions, and a zero width or height is widened by 1 so the box is never empty:
	 * a single point (5,5) gives (5,5,6,6).
	 */
	public void computeBounds(RectF rectF) {
		if (useNativePath) {
			path.computeBounds(rectF, true);
		} else {
			if (actions.size() == 0) {
				rectF.bottom = 0f;
				rectF.top = 0f;
				rectF.left = 0f;
				rectF.right = 0f;
			} else {
				float minx = actions.getFirst().getDestX();
				float maxx = actions.getFirst().getDestX();
				float miny = actions.getFirst().getDestY();
				float maxy = actions.getFirst().getDestY();
				for (PathAction pa : actions) {
					 if (pa.getType()==PathAction.PathActionType.CLOSE){
						 continue;
				 }
					float x = pa.getDestX();
					float y = pa.getDestY();
					minx = Math.min(minx, x);
					maxx = Math.max(maxx, x);
					miny = Math.min(miny, y);
					maxy = Math.max(maxy, y);
				}
				if (minx == maxx) {
					maxx++;
				}
				if (miny == maxy) {
					maxy++;
				}
				rectF.set(minx, miny, maxx, maxy);
			}
		}
	}

	public ListIterator<PathAction> getIterator() {
		return actions.listIterator();
	}

	/**
	 * Treats consecutive destination points as segments; the action ending a segment that crosses
	 * p1-p2 is a hit. After a hit, following actions whose end lies within tolerance of the last
	 * hit's end are added too, until one is farther away. With tolerance 10 and a hit ending at
	 * (0,0), a next point at (5,0) is added and one at (12,0) ends the run.
	 */
	public List<PathAction> intersects(PointF p1, PointF p2, float tolerance) {
		boolean found = false;
		PointF from = null;
		PointF to = null;
		PointF lastHit = null;
		PathAction current = null;
		List<PathAction> result = new ArrayList<PathAction>();

		for (int i = 0; i < actions.size(); i++) {
			current = actions.get(i);
			if (from == null) {
				from = new PointF(current.getDestX(), current.getDestY());
			} else {
				to = new PointF(current.getDestX(), current.getDestY());
				if (ImagingAlgorithms.lineIntersectsLine(p1, p2, from, to)) {
					found = true;
					result.add(current);
					lastHit = to;
				} else {
					if (found) {
						// also take the following points near the last intersection
						float distance = ImagingAlgorithms.dist(lastHit.x,
								lastHit.y, to.x, to.y);
						if (distance < tolerance) {
							result.add(current);
						} else {
							found = false;
						}
					}
				}
				from = to;
			}
		}
		return result;
	}

	/**
	 * The first action only opens the first segment; each later action is returned when the
	 * segment ending at it touches the rectangle.
	 */
	public List<PathAction> intersects(RectF rect) {
		List<PathAction> result = new ArrayList<PathAction>();
		PointF from = null;
		PointF to = null;

		for (PathAction current : actions) {
			if (from == null) {
				from = new PointF(current.getDestX(), current.getDestY());
			} else {
				to = new PointF(current.getDestX(), current.getDestY());
				if (ImagingAlgorithms.lineIntersectsRect(from, to, rect)) {
					result.add(current);
				}
				from = to;
			}
		}
		return result;
	}

	/**
	 * Checks a square around p, with a strict less-than on each axis, not a circular distance.
	 */
	public List<PathAction> pointsMatch(Point p, float tolerance) {
		List<PathAction> result = new ArrayList<PathAction>();
		for (PathAction current : actions) {
			if (Math.abs(current.getDestX() - p.x) < tolerance
					&& Math.abs(current.getDestY() - p.y) < tolerance) {
				result.add(current);
			}
		}
		return result;
	}

	/**
	 * defaultReadObject restores the non-transient fields; the rebuild then restores the Path,
	 * strategy and scratch buffer.
	 */
	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		stream.defaultReadObject();
		recreateNativePath();
	}

	/**
	 * Also returns the pen style to DRAW; fillType and filledFormExportPath are left as they are.
	 */
	public void reset() {
		if (path != null) {
			path.reset();
		}
		actions.clear();
		markers.clear();
		this.matrixValues = null;
		this.pendingMatrices = null;
		penStyle = PenStyle.DRAW;
		drawStrategy = DrawPathStrategyFactory.createDrawPathStrategy(this,
				penStyle);
		setUseNativePath();
	}

	public Path.FillType getFillType() {
		return fillType;
	}

	/**
	 * Stores the value read back from the Path so the serialized field matches what the Path
	 * holds.
	 */
	public void setFillType(Path.FillType pathFillType) {
		path.setFillType(pathFillType);
		fillType = path.getFillType();
	}

	/**
	 * Pattern shared by the drawing methods: the action is always appended, and the Path is
	 * updated only in native mode.
	 */
	public void moveTo(float x, float y) {
		actions.add(new PathAction(x, y, PathActionType.MOVE_TO));
		if (useNativePath) {
			path.moveTo(x, y);
		}
	}

	public void lineTo(float x, float y) {
		actions.add(new PathAction(x, y, PathActionType.LINE_TO));
		if (useNativePath) {
			path.lineTo(x, y);
		}
	}

	/**
	 * The oval is stored only as its bounds; a rebuild always adds it clockwise, whatever dir was
	 * passed here.
	 */
	public void addOval(RectF oval, Direction dir) {
		actions.add(new PathAction(oval.left, oval.top, oval.right, oval.bottom,
				PathActionType.OVAL));
		if (useNativePath) {
			path.addOval(oval, dir);
		}
	}

	/**
	 * @see android.graphics.Path#addRect(float, float, float, float,
	 *      android.graphics.Path.Direction)
	 */
	public void addRect(float left, float top, float right, float bottom,
			Path.Direction dir) {
		// As with ovals, a rebuild always adds the rectangle clockwise.
		actions.add(new PathAction(left, top, right, bottom, PathActionType.RECT));
		if (useNativePath) {
			path.addRect(left, top, right, bottom, dir);
		}
	}

	/** @see android.graphics.Path#quadTo(float,float, float, float) */
	public void quadTo(float dx1, float dy1, float dx2, float dy2) {
		actions.add(new PathAction(dx1, dy1, dx2, dy2));
		if (useNativePath) {
			path.quadTo(dx1, dy1, dx2, dy2);
		}
	}

	/**
	 * Special lineto for configurable pen. Only stores the action with its
	 * pressure, the native path is not changed.
	 */
	public void lineTo(float x, float y, float pressure) {
		// Although the Path is skipped here, recreateNativePath replays this action into the Path
		// if the style is native.
		PathAction a = new PathAction(x, y, PathActionType.LINE_TO);
		a.pressure = pressure;
		actions.add(a);
	}

	/** Special quadTo for configurable pen */
	public void quadTo(float x1, float y1, float x2, float y2, float pressure) {
		PathAction a = new PathAction(x1, y1, x2, y2);
		a.pressure = pressure;
		actions.add(a);
	}

	/** @see android.graphics.Path#cubicTo(float, float, float, float, float, float) */
	public void cubicTo(float x1, float y1, float x2, float y2, float x3,
			float y3) {
		PathAction a = new PathAction(x1, y1, x2, y2, x3, y3,
				PathActionType.CUBIC_TO);
		actions.add(a);
		if (useNativePath) {
			path.cubicTo(x1, y1, x2, y2, x3, y3);
		}
	}

	/** @see android.graphics.Path#cubicTo(float, float, float, float, float, float) */
	public void cubicTo(float x1, float y1, float x2, float y2, float x3,
			float y3, float pressure) {
		PathAction a = new PathAction(x1, y1, x2, y2, x3, y3,
				PathActionType.CUBIC_TO);
		a.pressure = pressure;
		actions.add(a);
		if (useNativePath) {
			path.cubicTo(x1, y1, x2, y2, x3, y3);
		}
	}

	/** @see android.graphics.Path#close() */
	public void close() {
		actions.add(new PathAction(PathActionType.CLOSE));
		if (useNativePath) {
			path.close();
		}
	}

	/**
	 * @see android.graphics.Path#addCircle(float, float, float,
	 *      android.graphics.Path.Direction)
	 */
	public void addCircle(float x, float y, float radius, Direction dir) {
		// Stored as centre and radius; a rebuild always adds the circle clockwise.
		actions.add(new PathAction(x, y, radius));
		if (useNativePath) {
			path.addCircle(x, y, radius, dir);
		}
	}

	/**
	 * The fill pass draws the native Path directly, and the stroke pass goes through the strategy
	 * from startWithAction on; a null paint skips that pass.
	 */
	public void draw(Canvas canvas, SMPaint pPaint, SMPaint pFillPaint,
			int startWithAction) {
		if (pFillPaint != null) {
			canvas.drawPath(path, pFillPaint);
		}
		if (pPaint != null) {
			drawStrategy.draw(canvas, pPaint, startWithAction);
		}
	}

	/** special method for configurable pen */
	public void addCircle(float x, float y, float radius, Direction dir,
			float pressure) {
		// Like the other pressure variants, this records the action only and leaves the Path
		// unchanged.
		PathAction pa = new PathAction(x, y, radius);
		pa.pressure = pressure;
		actions.add(pa);
	}

	public boolean isBufferable() {
		// Reports false when no strategy is set.
		return (drawStrategy != null ? drawStrategy.isBufferable() : false);
	}

	/**
	 * Rebuilds transient state from the serialized fields in a fixed order: reset Path, default
	 * the style, new strategy, native decision, fill type, replay of the actions, rebuild of
	 * markers, and last the stored matrices. The matrices come last because transform changes the
	 * Path, the actions and the already rebuilt markers.
	 */
	public void recreateNativePath() {
		if (path == null) {
			path = new Path();
		}
		path.reset();
		if (penStyle == null) {
			penStyle = PenStyle.DRAW;
		}
		drawStrategy = DrawPathStrategyFactory.createDrawPathStrategy(this,
				penStyle);
		setUseNativePath();

		tempValues = new float[9];

		path.setFillType(fillType);
		if (useNativePath) {
			for (PathAction a : actions) {
				if (a.getType().equals(PathActionType.MOVE_TO)) {
					path.moveTo(a.x, a.y);
				} else if (a.type.equals(PathActionType.LINE_TO)) {
					path.lineTo(a.x, a.y);
				} else if (a.type.equals(PathActionType.QUAD_TO)) {
					path.quadTo(a.x, a.y, a.x2, a.y2);
				} else if (a.type.equals(PathActionType.CIRCLE)) {
					path.addCircle(a.x, a.y, a.radius, Direction.CW);
				} else if (a.type.equals(PathActionType.CUBIC_TO)) {
					path.cubicTo(a.x, a.y, a.x2, a.y2, a.x3, a.y3);
				} else if (a.type.equals(PathActionType.CLOSE)) {
					path.close();
				} else if (a.type.equals(PathActionType.RECT)) {
					path.addRect(a.x, a.y, a.x2, a.y2, Direction.CW);
				} else if (a.type.equals(PathActionType.OVAL)) {
					path.addOval(new RectF(a.x, a.y, a.x2, a.y2), Direction.CW);
				}
			}
		}

		for (SMPath p : markers) {
			p.recreateNativePath();
		}

		Matrix m = new Matrix();
		// The single stored matrix is applied before the pending list, in that order.
		if (matrixValues != null) {
			m.setValues(matrixValues);
			this.transform(m, true);
			matrixValues = null;
		}

		if (pendingMatrices != null) {
			for (float[] items : pendingMatrices) {
				m.setValues(items);
				this.transform(m, true);
			}

			pendingMatrices = null;
		}
	}

	/**
	 * filters the path, using a gaussian filter. 1st and last values are not
	 * touched.
	 */
	public void filter(int blurRadius) {
		// Paths of four or fewer actions are left unchanged.
		if ((blurRadius <= 0) || (actions.size() <= 4)) {
			return;
		}
		int nrValues = 2 * blurRadius + 1;
		float[] filter = new float[nrValues];
		float gaussianSum = 0f;
		// Bounds of the unsmoothed points; points on them are later kept in place so the path
		// keeps its extent.
		float maxX = -9999;
		float minX = 9999;
		float maxY = -9999;
		float minY = 9999;

		for (PathAction a : actions) {
			if (a.getType()==PathAction.PathActionType.CLOSE){
				continue;
			}
			if (a.getDestX() < minX) {
				minX = a.getDestX();
			}
			if (a.getDestX() > maxX) {
				maxX = a.getDestX();
			}
			if (a.getDestY() < minY) {
				minY = a.getDestY();
			}
			if (a.getDestY() > maxY) {
				maxY = a.getDestY();
			}
		}

		// compute probabile distribution array
		for (int i = 0; i < nrValues; i++) {
			// normalize between -2 and 2
			float x = 4f * (i - blurRadius) / nrValues;
			filter[i] = (float) Math.exp(-x * x);
			gaussianSum += filter[i];
		}

		// now make p sum up to 1
		for (int i = 0; i < nrValues; i++) {
			filter[i] = filter[i] / gaussianSum;
		}

		// Only interior points move, and they are smoothed in place, so each window reads
		// predecessors that have already been smoothed.
		for (int i = 1; i < actions.size() - 1; i++) {
			int wingLength;
			boolean normalizeNeeded = false;
			// Near either end the window shrinks evenly to the points that exist, and the sums are
			// divided by the weights actually used. With blurRadius 3 and i = 1 the window covers
			// actions 0 to 2 with weights 2 to 4.
			if (i < blurRadius) {
				wingLength = i;
				normalizeNeeded = true;
			} else if (i >= (actions.size() - blurRadius)) {
				wingLength = actions.size() - i - 1;
				normalizeNeeded = true;
			} else {
				wingLength = blurRadius;
			}
			float xSum = 0;
			float ySum = 0;
			float pressureSum = 0;
			int j = blurRadius - wingLength;
			for (int k = i - wingLength; k < (i + wingLength + 1); k++) {
				if (actions.get(k).getType()!=PathAction.PathActionType.CLOSE){
					xSum += (actions.get(k).getDestX() * filter[j]);
					ySum += (actions.get(k).getDestY() * filter[j]);
					pressureSum += (actions.get(k).pressure * filter[j]);
				}
				j++;
			}
			if (normalizeNeeded) {
				float gaussianRestSum = 0f;
				for (int l = blurRadius - wingLength; l < (blurRadius
						+ wingLength + 1); l++) {
					gaussianRestSum += filter[l];
				}
				xSum = xSum / gaussianRestSum;
				ySum = ySum / gaussianRestSum;
				pressureSum = pressureSum / gaussianRestSum;
			}
			PathAction action = actions.get(i);
			if (action.getType()==PathAction.PathActionType.CLOSE){
				continue;
			}
			 if ((action.getDestX() == minX) || (action.getDestX() == maxX)
				|| (action.getDestY() == minY)
				|| (action.getDestY() == maxY)) {
			continue; }
			
			action.setDestX(xSum);
			action.setDestY(ySum);
			action.pressure = pressureSum;
		}
	}

	/** simple converts without reducing the number of control points */
	public void simpleConvertToBezier() {

		// First pass saves each original point in x2/y2, so the second pass can read the original
		// points even after earlier actions have been rewritten.
		for (int i = 0; i < actions.size(); i++) {
			PathAction a = actions.get(i);
			if (a.getType()==PathAction.PathActionType.CLOSE){
				continue;
			}
			a.setX2(a.getDestX());
			a.setY2(a.getDestY());
		}
		// Each interior action becomes a cubic whose first control point is the midpoint to the
		// previous point, whose second control point is its original point and whose destination
		// is the midpoint to the next point. With prev (0,0), curr (10,0) and next (10,10) this
		// gives (5,0), (10,0) and (10,5).
		for (int i = 1; i < actions.size() - 1; i++) {
			PathAction curr = actions.get(i);
			if (curr.getType()==PathAction.PathActionType.CLOSE){
				continue;
			}			
			PathAction prev = actions.get(i - 1);
			PathAction next = actions.get(i + 1);
			curr.setType(PathAction.PathActionType.CUBIC_TO);
			curr.setDestX((next.getX2() + curr.getX2()) / 2);
			curr.setDestY((next.getY2() + curr.getY2()) / 2);
			curr.x = (prev.getX2() + curr.getX2()) / 2;
			curr.y = (prev.getY2() + curr.getY2()) / 2;

		}
	}

	/**
	 * finds the farthest action between v0 and v1. if this distance is >=
	 * threshold, returns this action (split-part). otherwise it returns null
	 * (no-split part).
	 */
	private PathAction findFarthestAction(PathAction v0, PathAction v1,
			float threshold) {
		// Scans from v0's position up to but not including v1's. Each candidate scores the largest
		// of three values: how far the averaged pressures drift, how far its distance to either
		// endpoint exceeds the chord length tl, and, for chords longer than the threshold, its
		// perpendicular distance to the chord.
		float p0x = v0.getDestX();
		float p0y = v0.getDestY();
		float p0p = v0.pressure;
		float p1x = v1.getDestX();
		float p1y = v1.getDestY();
		float p1p = v1.pressure;
		// a, b and c describe the line through p0 and p1. With p0 (0,0), p1 (10,0) and the
		// candidate (5,3), l0 is 30 and abstand is 3. gesamt equals tl, so the division only
		// happens when the chord exceeds the threshold.
		float a = p1y - p0y;
		float b = p0x - p1x;
		float c = (p1x * p0y) - (p0x * p1y);
		float gesamt = (float) Math.sqrt((a * a) + (b * b));
		float breiteKurve = p1x - p0x;
		float hoeheKurve = p1y - p0y;
		float tl = (float) Math
				.sqrt((breiteKurve * breiteKurve) + (hoeheKurve * hoeheKurve));

		float avgPressureGesamt = (p0p + p1p) / 2;
		float dist = 0;
		PathAction result = null;
		int start = actions.lastIndexOf(v0);
		int end = actions.lastIndexOf(v1);
		for (int i = start; i < end; i++) {
			PathAction current = actions.get(i);
			float currentX = current.getDestX();
			float currentY = current.getDestY();
			float currentP = current.pressure;
			float pressureTolerance = 0;
			float avgPressureTMP = (p0p + currentP) / 2;
			pressureTolerance = Math.max(pressureTolerance,
					Math.abs(avgPressureTMP - avgPressureGesamt));
			avgPressureTMP = (currentP + p1p) / 2;
			pressureTolerance = Math.max(pressureTolerance,
					Math.abs(avgPressureTMP - avgPressureGesamt));

			float breiteTMP = currentX - p0x;
			float hoeheTMP = currentY - p0y;
			float t0 = (float) Math
					.sqrt((breiteTMP * breiteTMP) + (hoeheTMP * hoeheTMP));
			float tm = t0 - tl;
			if (tm > 0) {
				pressureTolerance = Math.max(pressureTolerance, tm);
			}

			breiteTMP = currentX - p1x;
			hoeheTMP = currentY - p1y;
			t0 = (float) Math.sqrt((breiteTMP * breiteTMP)
					+ (hoeheTMP * hoeheTMP));
			tm = t0 - tl;
			if (tm > 0) {
				pressureTolerance = Math.max(pressureTolerance, tm);
			}

			if (tl > threshold) {
				float l0 = Math.abs((currentX * a) + (currentY * b) + c);
				float abstand = l0 / gesamt;
				pressureTolerance = Math.max(pressureTolerance, abstand);
			}
			if (pressureTolerance > dist) {
				dist = pressureTolerance;
				result = current;
			}
		}
		if ((dist >= threshold) && (result != null)) {
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Splits recursively using an explicit stack: the top of workingList is the current target.
	 * When nothing between start and target exceeds the threshold, the target is kept and becomes
	 * the new start; otherwise the split point is pushed and tried first. The result runs from the
	 * first action to the second-to-last one, and only the action list is replaced.
	 */
	public void reduce(float threshold) {
		if (actions.size() < 4) {
			return;
		}
		LinkedList<PathAction> result = new LinkedList<PathAction>();
		PathAction start = actions.getFirst();
		PathAction end = actions.get(actions.size() - 2);

		result.add(start);

		LinkedList<PathAction> workingList = new LinkedList<PathAction>();
		workingList.add(end);
		start = actions.getFirst();

		while (workingList.isEmpty() == false) {
			end = workingList.get(workingList.size() - 1);
			PathAction splitElement = findFarthestAction(start, end, threshold);

			if (splitElement == null) {
				result.add(end);
				workingList.remove(end);
				start = end;
			} else {
				workingList.add(splitElement);
			}
		}
		this.actions = result;
	}

	public void addPath(SMPath p, Matrix m) {
		// Works on a deep copy, so p itself is not transformed; only the copy's actions are
		// appended, not its markers, and the Path is then rebuilt from all actions.
		SMPath p2 = new SMPath(p);
		p2.transform(m, true);
		for (PathAction pa : p2.actions) {
			actions.add(pa);
		}

		recreateNativePath();

	}

	public void addPath(SMPath p) {
		// Appends the same PathAction objects, so later edits through either path change both.
		for (PathAction pa : p.actions) {
			actions.add(pa);
		}

		recreateNativePath();
	}
	
	public void addMarker(SMPath marker) {
		// Stored by reference, not copied.
		markers.add(marker);
	}

	public boolean postProcess() {
		return drawStrategy.postProcess();
	}

	/**
	 * Actions and markers are cloned deeply and matrixValues is cloned, but the arrays in
	 * pendingMatrices are shared with p. A new strategy is created so it is bound to this copy.
	 */
	public SMPath(SMPath p) {
		super();
		if (p.useNativePath) {
			path = new Path(p.path);
		} else {
			path = new Path();
		}
		this.useNativePath = p.useNativePath;
		this.filledFormExportPath = p.filledFormExportPath;
		for (PathAction pa : p.actions) {
			actions.add((PathAction) pa.clone());
		}
		for (SMPath p2 : p.markers) {
			markers.add(new SMPath(p2));
		}
		if (p.matrixValues != null) {
			matrixValues = p.matrixValues.clone();
		}
		if (p.pendingMatrices != null) {
			pendingMatrices = new ArrayList<float[]>();
			pendingMatrices.addAll(p.pendingMatrices);
		}
		penStyle = p.penStyle;
		drawStrategy = DrawPathStrategyFactory.createDrawPathStrategy(this,
				penStyle);
		fillType = p.fillType;
	}

	/**
	 * makes a "save-ready" path of any virtual path
	 */
	public SMPath getSaveReadyPath(SMPaint paint, float translatedStrokeWidth,
			boolean exportpathBecauseOfScaling) {
		return drawStrategy.getSaveReadyPath(paint, translatedStrokeWidth,
				exportpathBecauseOfScaling);
	}
}
