/*
 * Draws the path and then each marker path directly with the given paint; the start action index
 * is ignored, so every call draws everything.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Canvas;

import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;

/**
 * Implementation of the IDrawPathStrategy that draws the path and its markers
 * directly onto the canvas.
 */
public class DrawSimplePathStrategy implements IDrawPathStrategy {

	@Override
	public boolean isBufferable() {
		return false;
	}

	@Override
	public void draw(Canvas canvas, SMPaint paint, int StartWithAction) {
		canvas.drawPath(path.getPath(), paint);
		for (SMPath p : path.getMarkers()) {
			canvas.drawPath(p.getPath(), paint);
		}
	}

	@Override
	public boolean postProcess() {
		return false;
	}

	protected SMPath path;

	DrawSimplePathStrategy(SMPath path) {
		this.path = path;
	}

	/**
	 * Ignores its arguments and returns a new SMPath built from the path with every marker's
	 * actions appended.
	 */
	@Override
	public SMPath getSaveReadyPath(SMPaint p, float scale, boolean buffer) {
		SMPath newPath = new SMPath(path);
		for (SMPath marker: path.getMarkers()) {
			newPath.getActions().addAll(marker.getActions());
		}
		return newPath;
	}

}
