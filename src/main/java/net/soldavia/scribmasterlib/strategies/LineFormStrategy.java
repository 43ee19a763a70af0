/*
 * Draws a straight line: each move throws away the path and rebuilds it from its first point to
 * the current touch, so one segment is kept however many moves arrive.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPath;

public class LineFormStrategy extends SimplePathFormStrategy{
	public LineFormStrategy(PenStyle penStyle,DrawView drawView) {
        super(penStyle, drawView);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean touchMove(float touchX, float touchY,float pressure,SMPath dstPath)
	{
		boolean handled = false;
		Point firstPoint = dstPath.getFirstPoint();
		// Without a first point the path is left alone and false is returned.
		if(firstPoint!=null)
		{
			dstPath.reset();
			dstPath.moveTo(firstPoint.x,firstPoint.y);
			dstPath.lineTo(touchX, touchY);
			handled=true;
		}
		
		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean useFilter() {
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean redraw() 
	{
		// Repaints only when the inherited needsFullRedraw flag is set.
		return needsFullRedraw;
	}
	
	@Override
	public boolean drawCursor(Canvas canvas) {
		return false;
	}
}
