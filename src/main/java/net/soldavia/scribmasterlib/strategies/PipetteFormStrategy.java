/*
 * Picks colours from the zoom bitmap under the finger. Each in-bounds move reads the pixel there
 * and reports it to the event listener when it differs from the current colours. While the touch
 * lasts, drawCursor draws a cross bitmap centred on the last sampled point. touchUp samples once
 * more at that point before hiding the cursor.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.R;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.utils.ImagingAlgorithms;

public class PipetteFormStrategy implements IFormModeStrategy{

	SpecialEventListener eventListener;
	Bitmap sourceBitmap;

	protected Bitmap pipetteBitmap = null;

	protected Paint bitmapPaint;

	DrawView drawView;

	protected boolean touchDown = false;
	float lastX,lastY;


	public PipetteFormStrategy(float startX, float startY,DrawView drawView,SpecialEventListener eventListener,Bitmap zoomImage) {
		super();
		this.drawView = drawView;
		this.eventListener = eventListener;
		this.sourceBitmap = zoomImage;
		this.lastX=startX;
		this.lastY=startY;
		pipetteBitmap = BitmapFactory.decodeResource(drawView.getContext().getResources(),R.drawable.cross);
		bitmapPaint = drawView.getPaintBucket().bitmapPaint;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean touchMove(float touchX, float touchY,float pressure,SMPath dstPath)
	{
		boolean handled = false;
		touchDown=true;
		// A null bitmap turns picking off. Points outside the bitmap are skipped, since getPixel
		// needs x from 0 to below the width and y from 0 to below the height.
		if(sourceBitmap!=null && !(touchX<0) && !(touchY<0) && !(sourceBitmap.getWidth()<=touchX) && !(sourceBitmap.getHeight()<=touchY))
		{
			// Coordinates are truncated, so (12.7, 30.2) reads pixel (12, 30).
			int pixel = sourceBitmap.getPixel((int)touchX, (int)touchY);
			// Reports when the pixel differs from the stroke colour, or, with fill pipetting on
			// and a fill paint present, from the fill colour.
			if(drawView.getPaint().getColor()!=pixel || (drawView.isUseFillColorForPipette() && drawView.getPaintBucket().getFillPaint()!=null && drawView.getPaintBucket().getFillPaint().getColor()!=pixel))
			{
				eventListener.onNewColor(pixel);
			}
			// Only in-bounds points move the cursor, so it stays at the last point inside the
			// bitmap.
			lastX=touchX;
			lastY=touchY;
			handled = true;
		}
		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Node touchUp(SMPath dstPath,SMPaint paint,SMPaint fillPaint, Matrix transformation) 
	{
		// Re-samples the last in-bounds point with pressure 1 before the cursor is hidden.
		touchMove(lastX, lastY, 1f, dstPath);					
		touchDown=false;		
		return null;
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
		if(touchDown)
		{
			// Offsets by the bitmap's centre so the cross sits centred on the point.
			int[] centerOffset = ImagingAlgorithms.centerOfDrawable(pipetteBitmap);
			canvas.drawBitmap(pipetteBitmap, lastX-centerOffset[0], lastY-centerOffset[1], bitmapPaint);
		}
		return true;
	}


	@Override
	public boolean redrawEverything() {
		return false;
	}
}
