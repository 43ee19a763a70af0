/*
 * Declares how a path is drawn from a given action index, whether it can be buffered, a
 * post-processing step, and conversion into a save-ready path.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;

import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;

public interface IDrawPathStrategy {

	public abstract void draw(Canvas canvas, SMPaint paint, int startWithAction);

	public abstract boolean isBufferable();

	public abstract boolean postProcess();

	public abstract SMPath getSaveReadyPath(SMPaint paint, float strokePX, boolean usePenPresure);

}
