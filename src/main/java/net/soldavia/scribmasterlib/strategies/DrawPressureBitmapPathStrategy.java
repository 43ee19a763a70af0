/*
 * Stamps the pen bitmap at each point laid out by DrawMarkerPathStrategy, scaled to a square whose
 * side equals the pressure.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;

/**
 * Strategy that draws the path by drawing a bitmap repetitively at the path
 * nodes.
 */
public class DrawPressureBitmapPathStrategy extends DrawMarkerPathStrategy {

	public Bitmap getPenBitmap() {
		return penBitmap;
	}

	/**
	 * penFrame covers the whole bitmap as the source rectangle; a null bitmap leaves the previous
	 * frame in place.
	 */
	public void setPenBitmap(Bitmap penBitmap) {
		this.penBitmap = penBitmap;
		if (penBitmap != null) {
			penFrame = new Rect(0, 0, penBitmap.getWidth(), penBitmap
					.getHeight());
		}
	}

	private Bitmap penBitmap = null;

	public DrawPressureBitmapPathStrategy(SMPath p) {
		super(p);
	}

	@Override
	public boolean isBufferable() {
		return true;
	}

	@Override
	public void drawPoint(Canvas canvas, float curX, float curY, float p,
			SMPaint lPaint) {
		// Square centered on the point: pressure 12 at (50,50) spans 44 to 56 on both axes.
		tmpRF.set(curX - (p / 2), curY - (p / 2), curX + (p / 2), curY
				+ (p / 2));
		canvas.drawBitmap(penBitmap, penFrame, tmpRF, localPaint);
	}

}
