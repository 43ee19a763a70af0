/*
 * On touchUp, either selects objects or ends an object manipulation. With no manipulation object
 * and no selected decoration, the last path action is read as a rectangle. A tap or tiny drag
 * selects the first node whose bounds hold the mapped start point, and a larger drag selects every
 * node whose bounds it fully contains. Otherwise the pending manipulation command is finished.
 * Both branches clear the manipulation object and reset the decoration type.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import java.util.Iterator;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.components.SelectionComponent;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.utils.PixelTool;

public class SelectionFormStrategy extends SelectionRectangleFormStrategy{

	public SelectionFormStrategy(DrawView drawView, float x, float y) {
        super(drawView, x, y);
        selectionTolerance = PixelTool.getPixelsForDP(drawView.getContext(), 4);
    }

	/**
	 * The constructor's 4 dp value replaces this 5, since field initialisers run before the rest
	 * of the constructor body.
	 */
	float selectionTolerance = 5;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Node touchUp(SMPath dstPath,SMPaint paint,SMPaint fillPaint, Matrix transformation) 
	{

		if(drawView.getManipulationObject()==null && selectionComponent.getSelectedDecoType()==SelectionComponent.SelectedDecoType.NONE)
		{


			RectF selectionRect = new RectF();
			try {
				// An empty path makes get(size - 1) throw; the catch below logs it and nothing is
				// selected.
				PathAction rectAction = dstPath.getAllActions().get(
						dstPath.getAllActions().size()-1);

				selectionRect.set(rectAction.x, rectAction.y, rectAction.x2, rectAction.y2);

				if(selectionRect.height()>0 && selectionRect.width()>0)
				{
					// deselect all previously selected
					layerContainer.deselectAll();
				}



				/*
				 * if user has actually dragged a rectangle then select all the objects
				 * which are completely contained in this selection rectangle.
				 * Otherwise select the first object on the drawing stack which is under the touch position.
				 */

				// nothing selected, select object under touch point
				if((rectAction.x2==0 && rectAction.y2==0)
						|| (selectionRect.width()<selectionTolerance && selectionRect.height()<selectionTolerance))
				{
					// Tap case: both sides under the tolerance, e.g. with tolerance 8 a 3 x 5 drag
					// is a tap but 3 x 20 is a rectangle.
					float[] points = new float[]{rectAction.x,rectAction.y};
					transformation.mapPoints(points);
					layerContainer.deselectAll();
					Iterator<Node> i = layerContainer.getDrawableObjectsContainer().iterator();

					while(i.hasNext())
					{
						Node n = i.next();
						// Only the first hit in container order is selected.
						if(n.getBounds().contains(points[0], points[1]))
						{
							layerContainer.addSelected(n);
							break;
						}

					}
				}
				// rectangle
				else
				{
					// Maps the rectangle into node coordinates before the containment test.
					transformation.mapRect(selectionRect);
					for (Node node : layerContainer.getDrawableObjectsContainer()) {
						if(selectionRect.contains(node.getBounds()))
						{
							layerContainer.addSelected(node);
						}

					}
				}
			} catch (Throwable th) {
				Log.e(SelectionFormStrategy.class.getSimpleName(), "unknown error",th);
			}
			if(layerContainer.getSelected().size()>0)
			{
				// The listener is told only when the selection is not empty.
				drawView.getSpecialEventListener().onObjectsSelected();
			}

			dstPath.reset();

			drawView.invalidate();
		}
		else
		{
			// finish the running manipulation
			if(lastCommand!=null)
			{
				lastCommand.transformPathWithMatrixAfterTouchUp();
			}
			 

			lastCommand = null;
			drawView.manipulationDone();

		}
		drawView.setManipulationObject(null);
		selectionComponent.resetSelectedDecoType();

		return null;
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
