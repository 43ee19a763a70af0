/*
 * Text mode: it stores the touch-down point, ignores moves, and on touch-up asks the listener to
 * place text at that point. It adds no node itself and asks for no redraw and no cursor.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;
import android.graphics.Matrix;

import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;

public class TextFormStrategy implements IFormModeStrategy {

	SpecialEventListener listener;
	float textX, textY;

	public TextFormStrategy(SpecialEventListener listener, float mX, float mY) {
		this.listener = listener;
		this.textX = mX;
		this.textY = mY;
	}

	@Override
	public boolean touchMove(float x, float y, float pressure, SMPath mPath) {
		return true;
	}

	@Override
	public Node touchUp(SMPath mPath, SMPaint mPaint, SMPaint fillPaint,
			Matrix inverseMatrix) {
		this.listener.onPlaceText(textX,textY);
		// Null tells the caller that this strategy added no node.
		return null;
	}

	@Override
	public boolean redraw() {
		return false;
	}

	@Override
	public boolean redrawEverything() {
		return false;
	}

	@Override
	public boolean drawCursor(Canvas c) {
		return false;
	}

}
