package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Matrix;

import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;

/**
 * Constructors take the touch-down position, so each instance carries the state of one gesture:
 * touchMove for every move, then touchUp once.
 */
public interface IFormModeStrategy {

	/**
	 * Strategy algorithm: called on every move event when scribmaster is in a form mode. 
	 * @param touchX current x
	 * @param touchY current y
	 * @param pressure pen pressure for this point
	 * @param dstPath the touch path
	 */
	public boolean touchMove(float touchX, float touchY, float pressure, SMPath dstPath);

	/**
	 * Finalize the action started on touchDown. Depending on the strategy a Node object is created.
	 * @param dstPath the touch path
	 * @param paint the current paint
	 * @param fillPaint the fill paint
	 * @param transformation transformation that was used to generate the path coordinates (needed when the actual zoom of the view has changed)
	 * @return the created Node object or null
	 */
	public abstract Node touchUp(SMPath dstPath,SMPaint paint,SMPaint fillPaint, Matrix transformation);
	
	public boolean redraw();
	
	public boolean redrawEverything();
	
	public boolean drawCursor(Canvas canvas);

}
