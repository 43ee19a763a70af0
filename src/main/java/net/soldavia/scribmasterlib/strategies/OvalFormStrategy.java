/*
 * Draws an ellipse from the drag. Moves rebuild the path as a single oval in the box spanned by
 * the first point and the touch. touchUp turns the first oval action found into an SVGEllipse and
 * adds it through the layer container's command. If the path holds no oval action, nothing is
 * added and null is returned.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Iterator;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.commands.AddCommand;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGEllipse;

public class OvalFormStrategy implements IFormModeStrategy {

	DrawView drawView;

	public OvalFormStrategy( DrawView drawView) {
		super();
		this.drawView = drawView;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean touchMove(float touchX, float touchY,float pressure, SMPath dstPath)
	{
		boolean handled = false;
		Point firstPoint = dstPath.getFirstPoint();
		if(firstPoint!=null)
		{
			dstPath.reset();
			dstPath.moveTo(firstPoint.x,firstPoint.y);
			// The box runs from the first point to the touch, e.g. first (10, 20) and touch (50,
			// 80) give an oval 40 wide and 60 high.
			dstPath.addOval(new RectF(firstPoint.x,firstPoint.y,touchX,touchY), Path.Direction.CW);
			handled=true;
		}

		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Node touchUp(SMPath dstPath,SMPaint paint,SMPaint fillPaint, Matrix transformation) 
	{
		PathAction ovalAction = null;

		// use the first oval action of the path
		Iterator<PathAction> i = dstPath.getAllActions().iterator();
		while(i.hasNext())
		{
			PathAction action = i.next();
			if(action.type==PathAction.PathActionType.OVAL)
			{
				ovalAction=action;
				break;
			}
		}


		SVGEllipse ellipse = ovalAction==null?null:new SVGEllipse("");

		if(ellipse!=null)
		{
			ellipse.setEllipse(new RectF(ovalAction.x,ovalAction.y,ovalAction.x2,ovalAction.y2));
			if(paint!=null)
			{
				ellipse.setStrokePaint(paint);
			}
			else
			{
				ellipse.setStrokePaint(null);
			}
			if(fillPaint!=null)
			{
				ellipse.setFillPaint(fillPaint);
			}

			// Maps the ellipse by the transformation that produced the touch coordinates before it
			// is stored.
			ellipse.transform(transformation,true);


			AddCommand command = new AddCommand(ellipse);
			drawView.getLayerContainer().addAndExecuteCommand(command);
		}
		return ellipse;

	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean redraw() 
	{
		return false;
	}

	@Override
	public boolean drawCursor(Canvas canvas) {
		return false;
	}

	@Override
	public boolean redrawEverything() {
		return false;
	}
	
	static final RectF scratchRect = new RectF();
}
