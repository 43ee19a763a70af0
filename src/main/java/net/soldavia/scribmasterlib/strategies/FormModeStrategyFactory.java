/*
 * Builds the form-mode strategy for a FormMode, handing each its DrawView and what it needs: the
 * start point, the current pen style, the special event listener, or the zoom bitmap for the
 * pipette. For OBJECT_ERASER the config's erase-objects flag picks object mode or lasso mode.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Bitmap;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.DrawingConstants;

public class FormModeStrategyFactory {

	DrawView drawView;
	public FormModeStrategyFactory(DrawView drawView) {
		super();
		this.drawView = drawView;
	}
	
	public IFormModeStrategy createFormModeStrategy(DrawingConstants.FormMode formMode, float x, float y, Bitmap zoomBitmapImage)
	{
		IFormModeStrategy strategy = null;
		switch (formMode) {
        case BEZIER:
        	strategy = new BezierFormStrategy(x, y,drawView.getPenStyle(), drawView);
			break;
        case FREEHAND:
        	strategy = new FreehandFormStrategy(drawView.getPenStyle(),drawView);
			break;
         case LINE:
        	strategy = new LineFormStrategy(drawView.getPenStyle(),drawView);
			break;
        case OVAL:
        	strategy = new OvalFormStrategy(drawView);
			break;
        case PIPETTE:
        	strategy = new PipetteFormStrategy(x,y,drawView
        			,drawView.getSpecialEventListener()
        			,zoomBitmapImage);
			break;
        case RECTANGLE:
        	strategy = new RectangleFormStrategy(drawView, x, y);
			break;
        case SELECTION:
        	strategy = new SelectionFormStrategy(drawView, x, y);
			break;
        case TEXT:
        	strategy = new TextFormStrategy(drawView.getSpecialEventListener(),x,y);
			break;
        case OBJECT_ERASER:
        	strategy = new EraserFormModeStrategy(drawView,x, y,drawView.getConfig().isEraseObjects());
        	break;
		// Modes without a case end here and the method returns null, so callers must check the
		// result.
		default:
			break;
		}
		return strategy;
	}
}
