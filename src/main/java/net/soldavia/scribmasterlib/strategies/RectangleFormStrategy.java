/*
 * Turns the dragged rectangle into a drawn one. Touch moves come from
 * SelectionRectangleFormStrategy. touchUp takes the first RECT action of the path, builds an
 * SVGRect from its corners, maps it by the given transformation and adds it through the layer
 * container's command.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.Iterator;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.commands.AddCommand;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGRect;

public class RectangleFormStrategy extends SelectionRectangleFormStrategy{

	public RectangleFormStrategy(DrawView drawView, float x, float y) {
        super(drawView, x, y);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public Node touchUp(SMPath dstPath,SMPaint paint,SMPaint fillPaint, Matrix transformation) 
	{
		PathAction rectAction = null;
		Iterator<PathAction> i = dstPath.getAllActions().iterator();
		while(i.hasNext())
		{
			PathAction action = i.next();
			if(action.type==PathAction.PathActionType.RECT)
			{
				rectAction=action;
				break;
			}
		}


		// Without a RECT action nothing is added and null is returned.
		SVGRect rect = rectAction==null?null:new SVGRect("");

		if(rect!=null)
		{
			rect.setAbsoluteRect(rectAction.x,rectAction.y,rectAction.x2,rectAction.y2);
			if(paint!=null)
			{
				// The stroke gets a new SMPaint built from paint, while the fill paint is set as
				// passed.
				rect.setStrokePaint(new SMPaint(paint));
			}
			else
			{
				rect.setStrokePaint(null);
			}
			if(fillPaint!=null)
			{
				rect.setFillPaint(fillPaint);
			}

			rect.transform(transformation, true);
			
			AddCommand command = new AddCommand(rect);
			
			layerContainer.addAndExecuteCommand(command);
		}
		return rect;

	}

	@Override
	public boolean drawCursor(Canvas canvas) {
		return false;
	}


	@Override
	public boolean redraw() {
		return false;
	}

	@Override
	public boolean redrawEverything() {
		return false;
	}
}
