/*
 * Erases drawing objects from the active layer in one of two modes chosen at construction. In
 * object mode each move builds a square around the touch point and maps it through the inverse
 * zoom matrix. Every path node whose cached, stroke-widened bounds meet the square is removed, and
 * the area is repainted at most once per interval. In lasso mode moves only extend the touch path,
 * and touchUp turns that path into a region. Paths with all points inside are removed, partly
 * covered paths lose the covered points, and other nodes go when their centre is inside.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.commands.ManipulateCommand;
import net.soldavia.scribmasterlib.commands.RemoveCommand;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;

public class EraserFormModeStrategy implements IFormModeStrategy {

	public static final long REDRAWINTERVALL = 200;

	protected static final float tolerance = 2.0f;

	static final String logTag = EraserFormModeStrategy.class.getName();



	/**
	 * Static, so one lock is shared by every eraser instance; object-mode scans of the node list
	 * hold it.
	 */
	private static Object eraseLock = new Object();

	private static final TimeUnit timeUnit = TimeUnit.SECONDS;


	protected DrawView drawView;


	/**
	 * Values of the inverse zoom matrix. drawCursor uses its x scale to size the square in view
	 * pixels.
	 */
	protected float[] values = new float[9];

	protected float mX=0,mY=0;
	protected boolean isTouchDown=false;
	protected boolean repaint=false;
	protected android.os.Handler handler = null;

	protected long lastRedrawTime=0;

	protected Paint cursorPaint = new Paint();
	private boolean deleteObjects = false;

	private Matrix inverseMatrix = new Matrix();


	
	private Matrix zoomMatrixSnapshot;
	/**
	 * Half the side of the eraser square; the constructor sets it to five times the page's
	 * pixel-per-point value.
	 */
	private float eraserRadius = 10;

	protected Layer layer;

	LinkedList<Node> drawableNodes;
	/**
	 * Bounds of each node widened by its stroke width, computed at most once per node per gesture
	 * and emptied by touchUp.
	 */
	protected HashMap<Node,RectF> boundsCache = new HashMap<Node, RectF>();

	public EraserFormModeStrategy(DrawView drawView,float mX, float mY, boolean deleteObjects) {
		super();
		this.drawView = drawView;
		this.layer = drawView.getLayerContainer().getActiveLayer();
		this.drawableNodes=layer.getDrawableObjects().getChildren();
		refreshTransformMatrix();
		handler = new Handler();

		eraserRadius = drawView.getPageParameter().getPixelPerPT()*5;

		this.deleteObjects = deleteObjects;
	}


	protected void refreshTransformMatrix() {
		zoomMatrixSnapshot = new Matrix(drawView.getZoomMatrix());
		// Matrix.invert leaves inverseMatrix untouched when the zoom matrix cannot be inverted, so
		// values then keep the last good inverse.
		zoomMatrixSnapshot.invert(inverseMatrix);
		inverseMatrix.getValues(values);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean touchMove(float x, float y,float pressure,SMPath mPath)
	{
		if(!deleteObjects)
		{
			mPath.lineTo(x, y);
			return true;
		}

		else
		{

			RectF updateRect;


			isTouchDown=true;
			// A zero mX is read as no earlier position, so this move only records the point and
			// erases nothing.
			if(mX==0)//first touch
			{
				mX=x;
				mY=y;
				return false;
			}


			// only refresh transform matrix when it has changed
			if(!drawView.getZoomMatrix().equals(zoomMatrixSnapshot))
			{
				refreshTransformMatrix();
			}


			// The square has side 2 * eraserRadius: radius 10 at (100, 50) gives left 90, top 40,
			// right 110, bottom 60 before mapping.
			RectF rect = new RectF(x-eraserRadius,  y-eraserRadius,  x+eraserRadius,  y+eraserRadius);

			// transform rectangle with zoom etc.
			this.inverseMatrix.mapRect(rect);


			repaint=false;





			updateRect = new RectF();

			try {
				synchronized (eraseLock) {
					ListIterator<Node> i = drawableNodes.listIterator();
					List<Node> nodesToRemove = new ArrayList<Node>();
					while(i.hasNext())
					{
						Node n = i.next();
						RectF boundsSim=boundsCache.get(n);
						// On first sight in this gesture the bounds are widened on each side by
						// the stroke width, or by 1 without a stroke paint: bounds 10..20 with
						// stroke 3 become 7..23.
						if(boundsSim==null)
						{
							boundsSim= n.getBounds();
							float strokeWidthSim=1;
							if(n.getStrokePaint()!=null)
							{
								strokeWidthSim = n.getStrokePaint().getStrokeWidth();
							}
							boundsSim.inset(-strokeWidthSim, -strokeWidthSim);
							boundsCache.put(n, boundsSim);
						}
						// Only SVGPath nodes are erased in this mode; other nodes are cached but
						// kept.
						if(RectF.intersects(rect, boundsSim) && n instanceof SVGPath)
						{
							updateRect.union(boundsSim);

							nodesToRemove.add(n);
						}
					}
					// Removal waits until the scan is done, so the iteration over drawableNodes
					// finishes before any remove command runs on the layer.
					for (Node node : nodesToRemove) {
						removeNode(node);
					}
				}
			} catch (Throwable e) {
				Log.e(logTag,"Exception during erasing: ",e);
			} finally {
				// Thread.interrupted() also clears the interrupt flag; an interrupted thread skips
				// the repaint, as does an empty union when nothing was hit.
				if(updateRect.width()>0 && updateRect.height()>0 && !Thread.interrupted())
				{
					redraw(updateRect);

				}
			}

			mX = x;
			mY = y;

		}
		return false;
	}

	/**
	 * Throttles repaints: with the 200 ms interval, a repaint at time 1000 blocks a call at 1150,
	 * while one at 1250 goes through. A blocked call is dropped, not queued.
	 */
	protected synchronized void redraw(RectF updateRect) {
		if(System.currentTimeMillis()-lastRedrawTime>REDRAWINTERVALL)
		{
			drawView.repaintDrawingStack(updateRect, false, false);

			lastRedrawTime = System.currentTimeMillis();
		}

	}


	protected RectF removeNode(Node n)
	{
		RemoveCommand command = new RemoveCommand(n);
		return this.layer.getDrawableObjects().addAndExecuteCommand(command);
	}


	/**
	 * Edits a clone and commits it with a ManipulateCommand. An inner action whose end point
	 * equals a point to remove becomes a MOVE_TO, which splits the stroke. A first or last one is
	 * dropped. With A,B,C,D,E and C to remove, strokes A-B and C-D-E remain.
	 */
	protected boolean removePoints(SVGPath spath,List<PathAction> pointsToRemove)
	{
		boolean hasChanged=false;
		SMPath path = spath.getPath();
		SVGPath changedPath;
		try {
			changedPath = (SVGPath)spath.clone();
		} catch (CloneNotSupportedException e) {
			Log.e(logTag,"clone exception: ",e);
			return hasChanged;
		}


		path = changedPath.getPath();
		LinkedList<PathAction> actions = path.getAllActions();
		// The loop walks this copy while removing from actions, so removals do not disturb the
		// iteration.
		List<PathAction> actionsCopy = new LinkedList<PathAction>(actions);
		hasChanged=false;

		for (PathAction pointToRemove : pointsToRemove) {
			for (PathAction action : actionsCopy) {
				if(pointToRemove.getDestX()==action.getDestX() && pointToRemove.getDestY()==action.getDestY())
				{


					boolean isFirst=false;
					boolean isLast=false;
					isFirst = actions.getFirst()== action;
					isLast = actions.getLast()== action;
					if(!isFirst && !isLast)
					{
						action.setType(PathAction.PathActionType.MOVE_TO);
						PathAction previousAction = null;
						/**
						 * remove previous moveTo if directly subsequent to this one
						 */
						if(previousAction!=null && previousAction.getType() == PathAction.PathActionType.MOVE_TO)
						{
							actions.remove(previousAction);
						}
					}
					else
					{
						actions.remove(action);
						hasChanged=true;
						if(isFirst && actions.size()>1)
						{
							actions.getFirst().setType(PathAction.PathActionType.MOVE_TO);
						}
					}



				}
			}
		}

		path.recreateNativePath();
		// A clone with two or fewer actions left is not committed, so the original path stays as
		// it was.
		if(path.getAllActions().size()>2)
		{
			ManipulateCommand command = new ManipulateCommand(spath, changedPath);

			layer.getDrawableObjects().addAndExecuteCommand(command);

			hasChanged=true;
		}

		return hasChanged;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Node touchUp(SMPath mPath,SMPaint paint,SMPaint fillPaint,Matrix transformationMatrix) 
	{
		isTouchDown=false;
		boundsCache.clear();
		if(deleteObjects)
		{
			return null;
		}
		mPath.transform(transformationMatrix,true);

		Region insideRegion;
		RectF bounds;

		bounds=new RectF();
		mPath.computeBounds(bounds);

		insideRegion = new Region();
		// The clip is the lasso's bounds truncated to ints; Region.setPath keeps only the part of
		// the path inside it.
		insideRegion.setPath(mPath.getPath(), new Region((int)bounds.left,(int)bounds.top,(int)bounds.right,(int)bounds.bottom));

		try{
			ListIterator<Node> i = drawableNodes.listIterator();
			List<Node> nodesToRemove = new ArrayList<Node>();
			while(i.hasNext())
			{
				Node n = i.next();
				if(n instanceof SVGPath)
				{						
					SVGPath nodePath = (SVGPath)n;
					ListIterator<PathAction> iter = nodePath.getPath().getIterator();
					ArrayList<PathAction> toErase = new ArrayList<PathAction>();

					while(iter.hasNext())
					{
						PathAction pa = iter.next();
						// Points are truncated before the test, so (12.9, 4.2) is tested as (12,
						// 4).
						if(insideRegion.contains((int)pa.getDestX(),(int)pa.getDestY()))
						{
							toErase.add(pa);
						}

					}
					if(toErase.size()==nodePath.getPath().getSize())
					{
						// A path with all its points inside the lasso is removed whole.
						nodesToRemove.add(n);
					}
					else if(toErase.size()>0)
					{
						removePoints(nodePath,toErase);
					}
				}else if(insideRegion.contains((int)n.getBounds().centerX(),(int)n.getBounds().centerY())){
					// In lasso mode, nodes that are not paths are removed whole when their centre
					// lies inside the lasso.
					nodesToRemove.add(n);

				}
			}



			for (Node node : nodesToRemove) {
				removeNode(node);
			}
		}catch (Throwable t) {
			Log.e(logTag, "Exception while erasing: ",t);
		}


		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean redraw() {
		return true;
	}

	@Override
	public boolean redrawEverything() {
		return true;
	}


	@Override
	public boolean drawCursor(Canvas canvas) {
		if(isTouchDown && deleteObjects)
		{
			// The square's half side is eraserRadius divided by the x scale of the inverse zoom
			// matrix held in values.
			canvas.drawRect(new RectF(mX-eraserRadius/values[Matrix.MSCALE_X], mY-eraserRadius/values[Matrix.MSCALE_X], mX+eraserRadius/values[Matrix.MSCALE_X], mY+eraserRadius/values[Matrix.MSCALE_X]), cursorPaint);
		}

		return true;
	}

}
