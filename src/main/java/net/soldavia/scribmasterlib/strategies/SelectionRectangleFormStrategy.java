/*
 * Turns a drag in selection mode into one of three actions on the drawing: dragging points of the
 * current manipulation object, moving the selection, or scaling it from a handle. If none of these
 * applies, it draws a rubber-band rectangle into the path being drawn. touchMove runs once per
 * move event and works on the step since the previous event, because it stores the current
 * position in startX/startY at the end. Moves and scalings go through
 * drawView.transformZoomOrObjectsAndDraw, and the command it returns is kept in lastCommand.
 */
package net.soldavia.scribmasterlib.strategies;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.commands.TransformCommand;
import net.soldavia.scribmasterlib.components.SelectionComponent;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.page.PageContainer;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.utils.BitmapHelper;
import net.soldavia.scribmasterlib.utils.ImagingAlgorithms;

public abstract class SelectionRectangleFormStrategy implements
		DrawingConstants, IFormModeStrategy {

	final DrawView drawView;

	final LayerContainer layerContainer;
	final PageContainer pageContainer;
	final SelectionComponent selectionComponent;
	/**
	 * The DrawView's own selection rectangle, read again on every move event, so changes made
	 * elsewhere are seen here.
	 */
	final RectF selectionRect;
	final float pixelsPerDp;
	final Matrix selectionMatrix;
	protected Matrix tempMatrix = new Matrix();
	protected TransformCommand lastCommand = null;
	/**
	 * Size of a scale handle in pixels, converted once from the configured dp size; it offsets the
	 * dragged edge so the edge follows the handle, not the finger.
	 */
	float selectorSizePx;
	/**
	 * Static, so every instance shares this scratch buffer. Each use reads it right after filling
	 * it, so no value is kept between calls.
	 */
	static float[] matrixValues = new float[9];
	/**
	 * Screen position of the previous event; at first it is the touch-down point passed to the
	 * constructor.
	 */
	float startX, startY;

	public SelectionRectangleFormStrategy(DrawView drawView, float mX, float mY) {
		this.drawView = drawView;
		this.layerContainer = drawView.getLayerContainer();
		this.pageContainer = drawView.getPageContainer();
		this.selectionComponent = drawView.getSelectionComponent();
		this.selectionRect = drawView.getSelectionRect();
		this.pixelsPerDp = drawView.getConfig().getPixelsForDp();
		this.selectionMatrix = drawView.getSelectionMatrix();
		this.selectorSizePx = BitmapHelper.getPixelsForDP(drawView.getContext(),
				drawView.getConfig().getDpSelectorSize());
		startX = mX;
		startY = mY;
	}

	@Override
	public boolean touchMove(float x, float y, float pressure, SMPath mPath) {
		final SelectionComponent.SelectedDecoType selectedDecoType = selectionComponent
				.getSelectedDecoType();
		// With a manipulation object, the previous and current touch points are both mapped
		// through the zoom matrix, and each selected node is asked to move matching points. The
		// loop stops at the first node that returns a manipulated group.
		if (drawView.getManipulationObject() != null) {
			tempMatrix.set(drawView.getZoomMatrix());
			float[] mapPoint = ImagingAlgorithms.getMappedValueArrayFor(
					startX, startY, tempMatrix);
			float[] mapPoint2 = ImagingAlgorithms.getMappedValueArrayFor(x, y,
					tempMatrix);
			for (Node node : layerContainer.getSelected()) {
				Object manipulationGroup = node.findAndManipulatePoints(
						drawView.getManipulationObject(), mapPoint[0],
						mapPoint[1], mapPoint2[0], mapPoint2[1], PICK_TOLERANCE * pixelsPerDp);
				if (manipulationGroup != null) {
					break;
				}
			}
		} else if (selectedDecoType != SelectionComponent.SelectedDecoType.SCALE_TL
				&& selectedDecoType != SelectionComponent.SelectedDecoType.SCALE_TR
				&& selectedDecoType != SelectionComponent.SelectedDecoType.SCALE_BL
				&& selectedDecoType != SelectionComponent.SelectedDecoType.SCALE_BR
				&& selectedDecoType != SelectionComponent.SelectedDecoType.SCALE_RM
				&& selectedDecoType != SelectionComponent.SelectedDecoType.SCALE_LM
				&& selectedDecoType != SelectionComponent.SelectedDecoType.SCALE_TM
				&& selectedDecoType != SelectionComponent.SelectedDecoType.SCALE_BM
				|| selectionRect == null) {
			// Because && binds tighter than ||, this branch is taken when no scale handle is
			// selected, or whenever selectionRect is null. The scale branch below therefore never
			// reads a null rect.
			if (selectionComponent.getSelectedDecoType() == SelectionComponent.SelectedDecoType.MOVE) {
				Matrix move = new Matrix();
				// matrixValues is filled twice: first the selection translation is copied into
				// move, then the zoom values overwrite it. The screen step is divided by the zoom
				// scale, so with zoom 2 a 40 px drag moves the selection by 20 units.
				selectionMatrix.getValues(matrixValues);
				move.setTranslate(matrixValues[Matrix.MTRANS_X],
						matrixValues[Matrix.MTRANS_Y]);
				float dx = x - startX;
				float dy = y - startY;
				drawView.getZoomMatrix().getValues(matrixValues);
				dx /= matrixValues[Matrix.MSCALE_X];
				dy /= matrixValues[Matrix.MSCALE_Y];
				move.postTranslate(dx, dy);
				lastCommand = drawView.transformZoomOrObjectsAndDraw(move, true);
			} else {
				// Rubber band: the path is rebuilt from its first point on each event, so it holds
				// only the current rectangle.
				Point firstPoint = mPath.getFirstPoint();
				if (firstPoint != null) {
					mPath.reset();
					mPath.moveTo(firstPoint.x, firstPoint.y);
					// The coordinates are swapped so that firstPoint holds the smaller values. For
					// example, first x 100 and touch x 60.7 give firstPoint.x 60, because of the
					// int cast, and x 100.
					if (x < firstPoint.x) {
						float t = firstPoint.x;
						firstPoint.x = (int) x;
						x = t;
					}
					if (y < firstPoint.y) {
						float t = firstPoint.y;
						firstPoint.y = (int) y;
						y = t;
					}
					mPath.addRect(firstPoint.x, firstPoint.y, x, y,
							Path.Direction.CW);
					// This returns before startX/startY are updated, so they keep their earlier
					// value; this branch only uses the path's first point.
					return true;
				}
			}
		} else {
			// Scaling: both rects are mapped to screen coordinates, and the dragged edges of
			// newSize are set to the touch position. The ratio of new to old screen size equals
			// the ratio in document units, and the pivot is the opposite edge in selection
			// coordinates, or the centre on an axis that isn't dragged.
			Matrix transformation = new Matrix();
			RectF newSize = new RectF(selectionRect);
			RectF oldSize = new RectF(selectionRect);

			Matrix zooming = drawView.getZoomMatrix();
			zooming.mapRect(newSize);
			zooming.mapRect(oldSize);
			zooming.getValues(matrixValues);

			float pivotX, pivotY;
			if (selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_TL
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_BL
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_LM) {
				// For example, the left handle at x=50 with a 20 px handle puts the new left edge
				// at 70.
				newSize.left = x + selectorSizePx;
				pivotX = selectionRect.right;
			} else if (selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_TR
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_BR
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_RM) {
				newSize.right = x - selectorSizePx;
				pivotX = selectionRect.left;
			} else {
				pivotX = selectionRect.left + selectionRect.width() / 2;
			}
			if (selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_TL
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_TR
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_TM) {
				newSize.top = y + selectorSizePx;
				pivotY = selectionRect.bottom;
			} else if (selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_BL
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_BR
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_BM) {
				newSize.bottom = y - selectorSizePx;
				pivotY = selectionRect.top;
			} else {
				pivotY = selectionRect.top + selectionRect.height() / 2;
			}

			float widthNew = newSize.width();
			float heightNew = newSize.height();
			float widthOld = oldSize.width();
			float heightOld = oldSize.height();
			// A zero old width or height gives an infinite or NaN factor.
			float scaleX = widthNew / widthOld;
			float scaleY = heightNew / heightOld;
			// Corner handles keep the aspect ratio by using the larger factor on both axes; 1.2
			// and 0.9 become 1.2 and 1.2.
			if (selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_BL
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_BR
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_TL
					|| selectedDecoType == SelectionComponent.SelectedDecoType.SCALE_TR) {
				float max = Math.max(scaleX, scaleY);
				scaleX = max;
				scaleY = max;
			}
			transformation.postScale(scaleX, scaleY, pivotX, pivotY);
			lastCommand = this.drawView.transformZoomOrObjectsAndDraw(transformation, true);
		}
		startX = x;
		startY = y;
		return true;
	}
}
