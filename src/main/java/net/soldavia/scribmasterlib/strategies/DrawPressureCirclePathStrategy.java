package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;

import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;

/**
 * Strategy that draws the path by drawing a circle at the nodes positions with
 * diameter proportional to the pressure.
 */
public class DrawPressureCirclePathStrategy extends DrawMarkerPathStrategy {

	public DrawPressureCirclePathStrategy(SMPath p) {
		super(p);

	}

	@Override
	public boolean isBufferable() {
		return true;
	}

	@Override
	public void drawPoint(Canvas canvas, float curX, float curY, float p,
			SMPaint lPaint) {
		// p is used as the radius, so the circle's diameter is 2p.
		canvas.drawCircle(curX, curY, p, lPaint);
	}

}
