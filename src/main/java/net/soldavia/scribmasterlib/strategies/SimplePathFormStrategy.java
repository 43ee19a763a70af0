/*
 * Finishes a stroke on touch-up. It wraps the drawn SMPath in a new SVGPath with the stroke and
 * optional fill paint, runs the post-processing filters if the subclass's useFilter allows, maps
 * the path into document coordinates and adds it through an AddCommand. touchUp sets
 * needsFullRedraw, and redrawEverything returns it to the caller.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Matrix;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.commands.AddCommand;
import net.soldavia.scribmasterlib.filter.IPostProcessingFilter;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;

public abstract class SimplePathFormStrategy implements IFormModeStrategy {
	protected SVGPath path = null;
	protected final boolean usePenPressure;
	protected final LayerContainer layerContainer;
	protected final SpecialEventListener listener;
	protected final DrawView drawView;
	boolean needsFullRedraw = false;
	protected PenStyle penStyle = null;

	public SimplePathFormStrategy(PenStyle penStyle, DrawView drawView) {
		this.usePenPressure = penStyle.usePenPressure();
		this.drawView = drawView;
		this.layerContainer = drawView.getLayerContainer();
		this.listener = drawView.getSpecialEventListener();
		this.penStyle = penStyle;
	}



	@Override
	public Node touchUp(SMPath mPath, SMPaint mPaint, SMPaint fillPaint,
			Matrix inverseMatrix) {
		this.path = new SVGPath();
		// With the no-outline setting the stroke paint is null, so only a fill is drawn.
		if (!drawView.getConfig().isNoOutline()) {
			this.path.setStrokePaint(mPaint);
		} else {
			this.path.setStrokePaint(null);
		}

		if (fillPaint != null) {
			this.path.setFillPaint(fillPaint);
			// The path is closed on mPath itself, before the copy, so the caller's path is closed
			// too.
			mPath.close();
		}
		// Filters work on this copy, and it becomes the stored path.
		SMPath originalPath = new SMPath(mPath);
		needsFullRedraw = false;
		if (fillPaint != null) {
			needsFullRedraw = true;
		}
		// Each filter runs in turn in screen coordinates, using the zoom matrix, before the
		// inverse transform; running any filter forces a full redraw.
		if(useFilter()){
			for (IPostProcessingFilter filter : this.drawView
					.getPostProcessingFilter()) {
				filter.filter(originalPath, this.drawView.getZoomMatrix());
				needsFullRedraw = true;
			}
		}
		this.path.setPath(originalPath);

		// inverseMatrix maps the screen-space path into document coordinates.
		this.path.transform(inverseMatrix, true);
		AddCommand addCommand = new AddCommand(path);
		this.layerContainer.addAndExecuteCommand(addCommand);
		return path;
	}

	@Override
	public boolean redrawEverything() {
		return needsFullRedraw;
	}

	public abstract boolean useFilter();

}
