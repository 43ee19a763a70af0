/*
 * Wraps an SMPath as a tree node that can be drawn, hit-tested and edited, with an optional matrix
 * of its own. Drawing concatenates that matrix onto the canvas. Hit tests and point edits instead
 * map the input points through the inverse matrix, so they run in the path's own coordinates. A
 * point edit sets pathNeedsRefresh, and the next draw then rebuilds the native path and drops the
 * cached PathMeasure, which the length and endpoint queries recreate lazily. serializeSVG writes
 * the save-ready path as an SVG path element with d, pen style and optional pressure attributes.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.IOException;
import java.util.List;

import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svgexport.SVGTool;

import org.xmlpull.v1.XmlSerializer;

public class SVGPath extends Node  implements ITransformablePoints {

	/**
	 * Static, so every instance shares these two paints. They are built once, on the first
	 * drawDecorations call, and their stroke width keeps that call's dpFactor even if later calls
	 * pass another.
	 */
	static protected SMPaint controlPaint = null;
	static protected SMPaint anchorPaint = null;
	/**
	 * Cached measure of the native path. Null means getPathMeasure builds a new one on the next
	 * request.
	 */
	protected PathMeasure pathMeasure;
	protected SMPath path;
	/**
	 * Set when findAndManipulatePoints changes an action, and cleared by draw once the native path
	 * has been rebuilt.
	 */
	protected boolean pathNeedsRefresh = false;

	public SVGPath() {
		super();
		path = new SMPath();
	}

	public SVGPath(String id) {
		super(id);
		path = new SMPath();
	}

	/**
	 * The path goes through the SMPath copy constructor, so edits to the clone do not reach this
	 * node, and the clone gets a fresh measure of its own copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		SVGPath path = new SVGPath();
		super.prepareClone(path);
		path.path = new SMPath(this.path);
		path.pathMeasure = new PathMeasure(this.path.getPath(),false);
		return path;
	}

	/**
	 * Clearing the measure makes length and endpoint queries read the new path.
	 */
	public void setPath(SMPath p) {
		this.path = p;
		this.pathMeasure = null;
	}

	public SMPath getPath() {
		return path;
	}
	
	public float getMaxStrokeWidth() {
		return strokePaint.getStrokeWidth();
	}
	
	@Override
	public void drawDecorations(Canvas canvas,Matrix m,float dpFactor) {
		if (controlPaint==null) {
			controlPaint = new SMPaint(this.controlDecoPaint);
			anchorPaint = new SMPaint(this.anchorDecoPaint);
			// The decoration stroke is a third of the circle radius; for example, dpFactor 3 gives
			// radius 3 and width 1.
			float sw = dpFactor/3f;
			controlPaint.setStrokeWidth(sw);
			anchorPaint.setStrokeWidth(sw);
		}
		List<PathAction> actions = path.getAllActions();
		PathAction last = null;
		for (PathAction originalAction: actions) {
			// Each action is cloned so that moving it into screen space leaves the stored path
			// untouched. The node matrix is applied first and the view matrix m second.
			PathAction action = (PathAction) originalAction.clone();
			if (matrix!=null) {
				action.transform(matrix);
			}
			if (m!=null) {
				action.transform(m);
			}
			canvas.drawCircle(action.getDestX(), action.getDestY(), dpFactor, anchorPaint);
			if (action.type == PathAction.PathActionType.CUBIC_TO || action.type == PathAction.PathActionType.QUAD_TO){
				canvas.drawCircle(action.x, action.y, dpFactor, controlPaint);
				if (last!=null) {
					// Handle from the previous destination to the first control point. It is
					// skipped for the first action, which has no predecessor.
					canvas.drawLine(last.getDestX(), last.getDestY(), action.x, action.y, controlPaint);
				}
				if (action.type == PathAction.PathActionType.CUBIC_TO) {
					canvas.drawCircle(action.x2, action.y2, dpFactor, controlPaint);
					canvas.drawLine(action.getDestX(), action.getDestY(), action.x2,action.y2, controlPaint);
				}
			}
			// The transformed action is kept, so the next handle starts at a point already in
			// screen coordinates.
			last = action;
		}
	}

	public void setStrokeWidth(float w) {
		if (strokePaint!=null) {
			strokePaint.setStrokeWidth(w);
		}
	}


	@Override
	public void draw(Canvas canvas, boolean ignoreVisibility, boolean labelOnly) {
		if (isVisible() || ignoreVisibility) {
			canvas.save();
			// The native path is rebuilt here, before drawing, after edits made by
			// findAndManipulatePoints.
			if (pathNeedsRefresh) {
				path.recreateNativePath();
				pathNeedsRefresh = false;
				pathMeasure = null;
			}
			if (matrix!=null) {
				canvas.concat(matrix);
			}
			path.draw(canvas,strokePaint,fillPaint,0);
			canvas.restore();
		}
	}

	@Override
	public Object getElementAtPosition(float x, float y,float distThreshold) {
		PathAction nearest = null;
		float[] pts = new float[] {x,y};
		if (this.matrix!=null) {
			Matrix m = new Matrix();
			this.matrix.invert(m);
			m.mapPoints(pts);
		}
		float min = 9999;
		List<PathAction>actions = path.getAllActions();
		for(PathAction action: actions) {
			float dist = action.findNearestDistance(pts[0], pts[1]);
			if (dist<min && dist <distThreshold) {
				min = dist;
				nearest = action;
			}
		}
		return nearest;
	}
	
	/**
	 * The action is also passed as the last argument, so it edits itself.
	 */
	private boolean manipulateAction(float ox,float oy,  float pts[], float distThreshold, PathAction action) {
		return action.manipulatePathAction(ox, oy,pts,distThreshold,action);
	}


	public List<PathAction> intersects(PointF a, PointF c, float zoomFactor) {
		return path.intersects(a, c, zoomFactor);
	}
	
	public List<PathAction> pointsMatch(Point p, float th) {
		return path.pointsMatch(p, th);
	}
	
	/**
	 * The rectangle is copied before the inverse mapping so the caller's RectF is not changed.
	 * mapRect yields the axis-aligned box of the mapped corners, so under a rotation the tested
	 * area is larger than the original rectangle.
	 */
	public List<PathAction> intersects(RectF bounds) {
		if (this.matrix!=null) {
			RectF b = new RectF(bounds);
			Matrix inv = new Matrix();
			this.matrix.invert(inv);
			inv.mapRect(b);
			bounds = b;
		}
		return path.intersects(bounds);
	}

	@Override
	public Object findAndManipulatePoints(Object toModify, float ox,float oy,float x,float y, float distThreshold) {
		float[] pts = new float[2];
		float[] opts = new float[2];
		pts[0] = x;
		pts[1] = y;
		opts[0] = ox;
		opts[1] = oy;
		if (this.matrix!=null) {
			Matrix inv = new Matrix();
			this.matrix.invert(inv);
			inv.mapPoints(pts);
			inv.mapPoints(opts);
		}
		PathAction action = null;
		if (toModify == null) {
			action = findNearestPathAction(opts[0], opts[1], path.getAllActions());
			if (action == null || !manipulateAction(opts[0],opts[1],pts,distThreshold,action)) {
				action = null;
			}
		} else {
			action = (PathAction)toModify;
			if (!path.getAllActions().contains(action)) {
				return null;
			}
			if (!manipulateAction(opts[0],opts[1],pts,distThreshold,action)) {
				return null;
			}
		}
		if (action!=null) {
			pathNeedsRefresh = true;
		}
		return action;
	}

	/**
	 * Unlike getElementAtPosition, this applies no threshold, so any action closer than 9999 can
	 * win. An empty list gives null.
	 */
	public PathAction findNearestPathAction(float x, float y, List<PathAction> actions) {
		PathAction nearest = null;
		float min = 9999;
		for(PathAction action: actions) {
			float dist = action.findNearestDistance(x,y);
			if (dist<min) {
				min = dist;
				nearest = action;
			}
		}
		return nearest;
	}

	@Override
	public RectF measure() {
		// The bounds of the untransformed path, widened by half the stroke width on each side,
		// are mapped through the matrix, giving an axis-aligned box in parent coordinates.
		bounds = new RectF();
		path.computeBounds(bounds);
		if (strokePaint!=null) {
			bounds.inset(-strokePaint.getStrokeWidth()/2, -strokePaint.getStrokeWidth()/2);
		}
		if (matrix!=null) {
			matrix.mapRect(bounds);
		}
		return bounds;
	}

	private PathMeasure getPathMeasure() {
		if (pathMeasure==null) {
			// Built with forceClosed false, so an open path's length does not include a closing
			// segment.
			pathMeasure = new PathMeasure(path.getPath(),false);
		}
		return pathMeasure;
	}

	public float[] getStartingPoint() {
		float[] coords = new float[] {0,0};
		getPathMeasure().getPosTan(0, coords, null);
		return coords;
	}

	public float[] getEndingPoint() {
		float[] coords = new float[] {0,0};
		PathMeasure pathMeasure = getPathMeasure();
		// The ending point is the position at the full contour length.
		pathMeasure.getPosTan(pathMeasure.getLength(), coords, null);
		return coords;

	}
	
	public float getLength() {
		return getPathMeasure().getLength();
	}

	@Override
	public void serializeSVG(XmlSerializer s,boolean export) throws IOException {
		StringBuilder d = new StringBuilder();
		StringBuilder pressure = new StringBuilder();
		SMPaint paint = null;
		if (strokePaint!=null) {
			// Copying the paint keeps the colour change below out of on-screen drawing.
			paint = new SMPaint(strokePaint);
		}
		if (paint!=null && path.getPenStyle() == PenStyle.ERASE) {
			// Erase strokes are exported as opaque white (0xffffffff).
			paint.setColor(0xff << 24 | 0xff << 16 | 0xff << 8 | 0xff);
		}
		SMPath smp = path.getSaveReadyPath(paint, 1.0f,export);
		List<PathAction> actions = smp.getImmutableActions();
		for (PathAction action: actions) {
			// The last action is found by identity, so separators go only between commands. An
			// empty list never reaches this line.
			boolean last = (action == actions.get(actions.size()-1));
			switch(action.getType()) {
			case MOVE_TO:
				d.append("M ");
				d.append(action.x).append(" ");
				d.append(action.y);
				break;
			case LINE_TO:
				d.append("L ");
				d.append(action.x).append(" ");
				d.append(action.y);
				break;
			case QUAD_TO:
				d.append("Q ");
				d.append(action.x).append(" ");
				d.append(action.y).append(" ");
				d.append(action.x2).append(" ");
				d.append(action.y2);
				break;
			case CUBIC_TO:
				d.append("C ");
				d.append(action.x).append(" ");
				d.append(action.y).append(" ");
				d.append(action.x2).append(" ");
				d.append(action.y2).append(" ");
				d.append(action.x3).append(" ");
				d.append(action.y3);
				break;
			case CLOSE:
				d.append("Z");
			}
			// For variable-width pen styles, one pressure value is written per action, in the same
			// order as the d commands.
			if (smp.getPenStyle().hasVariableWidth()) {
				pressure.append(action.getPressure());
				if (!last) pressure.append(" ");
			}
			if (!last)d.append(" ");
		}
		// An empty path produces no element at all.
		if (d.toString().length() > 1) {
			if (paint!=null && smp.getPenStyle() == PenStyle.BLUR) {
				s.startTag("", "filter");
				// The id is built from hashCode, so the url(#blur...) filter attribute on the path
				// below points to this element, which is written before the path.
				s.attribute("", "id", "blur" + hashCode());
				s.startTag("", "feGaussianBlur");
				s.attribute("", "stdDeviation",String.valueOf(paint.getStrokeWidth()));
				s.endTag("", "feGaussianBlur");
				s.endTag("", "filter");
			}

			s.startTag("","path");
			try {
				if (matrix!=null) {
					s.attribute("", "transform", SVGTool.getMatrixString(getMatrix()));
				}
				s.attribute("", "d", d.toString());
				if (pressure.toString().length() > 1) {
					s.attribute("","scribmaster:pressure",pressure.toString());
				}
				s.attribute("","scribmaster:penstyle",smp.getPenStyle().toString());
				if (smp.getPenStyle() == PenStyle.BLUR) {
					s.attribute("", "filter", "url(#blur" + hashCode() + ")");
				}
				StringBuilder style = new StringBuilder();
				// A filled-form export path gets no stroke style. Its fill comes from fillPaint if
				// set, otherwise from the stroke paint. A stroked path without fillPaint gets
				// fill:none.
				if (paint!=null && !smp.isFilledFormExportPath()) {
					style.append(paint.getSVGStrikeStyle());
				}
				if (fillPaint!=null) {
					style.append(fillPaint.getSVGFillStyle());
				} else if (!smp.isFilledFormExportPath()){
					style.append("fill:none");
				} else if (smp.isFilledFormExportPath()){
					style.append(strokePaint.getSVGFillStyle());
				}
				if (style.length()>1) {
					s.attribute("", "style", style.toString());
				}

			} finally {
				// Closes the path tag even if writing an attribute throws.
				s.endTag("","path");
			}
		}
	}

	@Override
	public void transform(Matrix m, boolean strokeWidth) {
		// Moves the path points themselves, unlike the node matrix that draw applies.
		path.transform(m,strokeWidth);
		if (strokeWidth && strokePaint!=null) {
			// The stroke width is scaled by the matrix x scale. For example, a scale of 2 turns
			// width 3 into 6.
			m.getValues(tempValues);
			strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * tempValues[Matrix.MSCALE_X]);
		}
		// Cleared so the bounds and the measure are recomputed on the next request.
		this.bounds = null;
		this.pathMeasure = null;
	}

	/**
	 * Sets an identity matrix rather than null, so later code still takes the matrix branches, but
	 * with no effect.
	 */
	public void resetMatrix() {
		this.matrix = new Matrix();

	}

}
