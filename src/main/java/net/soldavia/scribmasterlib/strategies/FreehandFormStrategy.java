package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPath;

public class FreehandFormStrategy extends SimplePathFormStrategy{
	boolean hasDrawn=false;
	public FreehandFormStrategy(PenStyle penStyle,DrawView drawView) {
        super(penStyle, drawView);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public boolean touchMove(float x, float y,float pressure,SMPath mPath)
	{
		if(!usePenPressure)
		{
			mPath.lineTo(x, y);
		}
		else
		{
			// The pressure variant is used only when usePenPressure is set.
			mPath.lineTo(x, y,pressure);
		}
		hasDrawn=true;
		return true;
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
		// Redraws until the first move has drawn, when needsFullRedraw is set, or always while the pen
		// style is ERASE.
		return !hasDrawn || needsFullRedraw || penStyle.equals(PenStyle.ERASE);
	}
	
	@Override
	public boolean drawCursor(Canvas canvas) {
		return false;
	}

}
