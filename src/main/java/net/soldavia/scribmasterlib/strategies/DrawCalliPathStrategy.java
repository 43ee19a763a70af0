/*
 * Stamps a flat oval at each marker point, so the stroke is wider horizontally than vertically.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.RectF;

import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;

public class DrawCalliPathStrategy extends DrawMarkerPathStrategy {

	/**
	 * Width-to-height ratio of each oval: pressure 8 gives an oval 16 wide and 4 high.
	 */
	public static final float calfactor = 4;

	public DrawCalliPathStrategy(SMPath p) {
		super(p);

	}

	@Override
	public boolean isBufferable() {
		return true;
	}

	@Override
	public void drawPoint(Canvas canvas, float curX, float curY, float p,
			SMPaint lPaint) {
		ovalRect.set(curX - p, curY - p / calfactor, curX + p, curY + p
				/ calfactor);
		canvas.drawOval(ovalRect, lPaint);
	}

	/**
	 * Reused by every drawPoint call instead of allocating a rectangle per stamp.
	 */
	RectF ovalRect = new RectF();

}
