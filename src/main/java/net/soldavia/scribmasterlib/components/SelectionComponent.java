/*
 * Draws and hit-tests the selection overlay for the selected drawing nodes, and applies bulk edits
 * to them. drawSelectionDecoration unions the bounds of every selected node into selectionRect,
 * paints a highlight around it and calls drawSizer for eight handles. drawSizer records each
 * handle's object-space rect in sizerRects. calcSelectedDecoType then tests a point against those
 * rects and the selection bounds, so it only sees what the latest draw produced. simplifySelected,
 * alphaSelected and colorSelected act on the layer's selected nodes; simplification runs on a
 * worker thread and reports back through a Handler.
 */
package net.soldavia.scribmasterlib.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.soldavia.scribmasterlib.DrawViewConfiguration;
import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.R;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.commands.ManipulateCommand;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.page.PageContainer;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.utils.BitmapHelper;

public class SelectionComponent {
	protected Context context;
	protected PageContainer pageContainer;
	protected LayerContainer layerContainer;
	protected SMPaint selectionPaint;
	protected SMPaint selBorderPaint;
	protected SMPaint selBorderPaint2;
	protected float pixelsForDP;
	protected float manipulationObjectSize;
	/**
	 * Placeholder; the constructor replaces it with PICK_TOLERANCE scaled by pixels per dp.
	 */
	protected float tolerance = 3;
	protected Rect irect = new Rect();
	protected RectF tempRect = new RectF();
	protected float[] tempValues = new float[9];
	protected Matrix tempMatrix = new Matrix();
	protected boolean showManipulationPoints = false;
	protected SelectedDecoType selectedDecoType = SelectedDecoType.NONE;
	/**
	 * Union of the selected nodes' bounds in object space, or null when the last draw found
	 * nothing selected.
	 */
	protected RectF selectionRect = null;
	/**
	 * Handle rects in object space, cleared by drawSelectionDecoration and written by drawSizer, so
	 * hit tests see the handles from the most recent draw.
	 */
	protected Map<SelectedDecoType, RectF> sizerRects = new HashMap<SelectedDecoType, RectF>();

	protected Drawable sizer;
	protected Drawable sizer2;
	protected Drawable sizer3;
	protected Drawable sizer4;

	public boolean isShowManipulationPoints() {
		return showManipulationPoints;
	}

	public void setShowManipulationPoints(boolean showManipulationPoints) {
		this.showManipulationPoints = showManipulationPoints;
	}

	public SelectedDecoType getSelectedDecoType() {
		return selectedDecoType;
	}

	public RectF getSelectionRect() {
		return selectionRect;
	}

	public void setSelectionRect(RectF selectionRect) {
		this.selectionRect = selectionRect;
	}


	protected float decoLineWidth = 6;
	protected float selectorWidth = 7;

	public SelectionComponent(Context context, PageContainer pageContainer, DrawViewConfiguration drawViewConfiguration) {
		this.context = context;
		this.pageContainer = pageContainer;
		this.layerContainer = pageContainer.getLayerContainer();

		selectionPaint = new SMPaint(SMPaint.getDefaultPaint(context));
		selectionPaint.setColor(drawViewConfiguration.getSelectionColor());

		selBorderPaint = new SMPaint(SMPaint.getDefaultPaint(context));
		selBorderPaint.setColor(drawViewConfiguration.getSelectionBorderColor1());
		selBorderPaint.setStrokeCap(Paint.Cap.BUTT);
		selBorderPaint.setStyle(Paint.Style.STROKE);
		// Both border paints use 10-on, 10-off dashes; the second paint's phase of 10 shifts its
		// dashes into the first's gaps, so drawing both gives an unbroken line of alternating
		// colors.
		selBorderPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

		selBorderPaint2 = new SMPaint(selBorderPaint);
		selBorderPaint2.setColor(drawViewConfiguration.getSelectionBorderColor2());
		selBorderPaint2.setStyle(Paint.Style.STROKE);
		selBorderPaint2.setStrokeCap(Paint.Cap.BUTT);
		selBorderPaint2.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 10));

		decoLineWidth = BitmapHelper.getPixelsForDP(context, drawViewConfiguration.getDpSelectionLineWidth());
		selectorWidth = BitmapHelper.getPixelsForDP(context, drawViewConfiguration.getDpSelectorSize());

		pixelsForDP = drawViewConfiguration.getPixelsForDp();
		manipulationObjectSize = pixelsForDP * drawViewConfiguration.getDpSelectionPointRadius();
		tolerance = pixelsForDP * DrawingConstants.PICK_TOLERANCE;

		Resources res = context.getResources();
		sizer = res.getDrawable(R.drawable.scale);
		sizer2 = res.getDrawable(R.drawable.scale2);
		sizer3 = res.getDrawable(R.drawable.scale3);
		sizer4 = res.getDrawable(R.drawable.scale4);

	}

	/**
	 * Draws the path twice, first with border color 1 and then with the phase-shifted color 2
	 * paint, to get the two-colored dashes.
	 */
	public void drawDashedSelectionPath(Canvas canvas, SMPath p) {
		p.draw(canvas, selBorderPaint, null, 0);
		p.draw(canvas, selBorderPaint2, null, 0);
	}

	public void resetSelectedDecoType() {
		selectedDecoType = SelectedDecoType.NONE;

	}

	/**
	 * x and y must be in object space, the same space as sizerRects and selectionRect. A handle
	 * hit wins over MOVE; if handles overlap, whichever the HashMap yields first is chosen. The
	 * result is also stored in selectedDecoType.
	 */
	public SelectedDecoType calcSelectedDecoType(float x, float y) {
		SelectedDecoType result = SelectedDecoType.NONE;
		Set<Map.Entry<SelectedDecoType, RectF>> entrySet = sizerRects.entrySet();
		selectedDecoType = SelectedDecoType.NONE;
		for (Map.Entry<SelectedDecoType, RectF> entry : entrySet) {
			RectF rectF = entry.getValue();
			if (rectF != null && rectF.contains(x, y)) {
				selectedDecoType = entry.getKey();
				result = selectedDecoType;
				break;
			}
		}
		// Falls back to the selection body. A rect narrower than tolerance is widened by tolerance
		// on left and right; otherwise one flatter than tolerance is grown top and bottom, so a
		// straight line stays pickable. For example, with tolerance 6 a rect of width 2 becomes 14
		// wide.
		if (selectedDecoType == SelectedDecoType.NONE && selectionRect != null) {
			tempRect.set(selectionRect);
			if (selectionRect.width() < tolerance) {
				tempRect.inset(-tolerance, 0);
			} else if (selectionRect.height() < tolerance) {
				tempRect.inset(0, -tolerance);
			}
			if (tempRect.contains(x, y)) {
				// MOVE is offered only while per-node manipulation points are hidden; with them
				// shown, a body hit returns NONE.
				if (!isShowManipulationPoints())
					selectedDecoType = SelectedDecoType.MOVE;
			}
		}
		result = selectedDecoType;
		return result;

	}

	/**
	 * Must run before calcSelectedDecoType for hits to match what is on screen, because it
	 * rebuilds selectionRect and sizerRects from scratch on every call.
	 */
	public void drawSelectionDecoration(Canvas canvas, Matrix zoomMatrix) {
		if (layerContainer != null) {

			selectionRect = null;
			sizerRects.clear();

			for (Node drawableObject : layerContainer.getDrawableObjectsContainer()) {
				if (layerContainer.isSelected(drawableObject)) {
					if (showManipulationPoints) {
						tempMatrix = zoomMatrix;
						drawableObject.drawDecorations(canvas, tempMatrix, manipulationObjectSize);
					}
					if (selectionRect == null) {
						// Starts empty; RectF.union on an empty rect adopts the first bounds it is
						// given.
						selectionRect = new RectF();
					}
					RectF rect = new RectF(drawableObject.getBounds());
					selectionRect.union(rect);
				}

			}

			if (selectionRect != null) {

				// The highlight is mapped to screen space and then grown by selectorWidth pixels
				// on each side, so its margin does not change with zoom.
				tempRect.set(selectionRect);
				zoomMatrix.mapRect(tempRect);
				tempRect.inset(-selectorWidth, -selectorWidth);

				canvas.drawRect(tempRect, selectionPaint);

				// sizer size in object space, compensating the zoom
				float decoWidth = selectorWidth;
				zoomMatrix.getValues(tempValues);
				// Dividing by the x scale keeps the handle the same size on screen; for example,
				// selectorWidth 14 at zoom 2 gives 7 object units, which the zoom maps back to 14
				// pixels.
				decoWidth = decoWidth / tempValues[Matrix.MSCALE_X];
				drawSizer(canvas, SelectedDecoType.SCALE_BL, decoWidth, zoomMatrix);
				drawSizer(canvas, SelectedDecoType.SCALE_BR, decoWidth, zoomMatrix);
				drawSizer(canvas, SelectedDecoType.SCALE_TL, decoWidth, zoomMatrix);
				drawSizer(canvas, SelectedDecoType.SCALE_TR, decoWidth, zoomMatrix);
				drawSizer(canvas, SelectedDecoType.SCALE_TM, decoWidth, zoomMatrix);
				drawSizer(canvas, SelectedDecoType.SCALE_BM, decoWidth, zoomMatrix);
				drawSizer(canvas, SelectedDecoType.SCALE_LM, decoWidth, zoomMatrix);
				drawSizer(canvas, SelectedDecoType.SCALE_RM, decoWidth, zoomMatrix);

			}

		}
	}

	/**
	 * Expects selectionRect to be non-null, as it is when called from drawSelectionDecoration. The
	 * handle center sits decoWidth outside the matching edge or corner, and the handle is a square
	 * of half-size decoWidth. For selectionRect (100,100,200,150) and decoWidth 5, SCALE_TL
	 * centers at (95,95) with rect (90,90,100,100), and SCALE_RM centers at (205,125).
	 */
	public void drawSizer(Canvas canvas, SelectedDecoType decoType, float decoWidth, Matrix zoomMatrix) {
		tempRect.set(selectionRect);
		float px, py; // center of the sizer
		if (decoType == SelectedDecoType.SCALE_TL || decoType == SelectedDecoType.SCALE_TR || decoType == SelectedDecoType.SCALE_TM) {
			py = tempRect.top - decoWidth;
		} else if (decoType == SelectedDecoType.SCALE_BL || decoType == SelectedDecoType.SCALE_BR || decoType == SelectedDecoType.SCALE_BM) {
			py = tempRect.bottom + decoWidth;
		} else {
			py = tempRect.top + tempRect.height() / 2f;
		}
		if (decoType == SelectedDecoType.SCALE_TL || decoType == SelectedDecoType.SCALE_BL || decoType == SelectedDecoType.SCALE_LM) {
			px = tempRect.left - decoWidth;
		} else if (decoType == SelectedDecoType.SCALE_TR || decoType == SelectedDecoType.SCALE_BR || decoType == SelectedDecoType.SCALE_RM) {
			px = tempRect.right + decoWidth;
		} else {
			px = tempRect.left + tempRect.width() / 2f;
		}

		RectF objectSpaceRect = new RectF(px - decoWidth, py - decoWidth, px + decoWidth, py + decoWidth);

		tempRect.set(objectSpaceRect);
		// The object-space square is mapped through the zoom and rounded to integer pixels for the
		// Drawable bounds, while the unmapped square is kept for hit testing.
		zoomMatrix.mapRect(tempRect);
		irect.set(Math.round(tempRect.left), Math.round(tempRect.top), Math.round(tempRect.right), Math.round(tempRect.bottom));
		sizerRects.put(decoType, objectSpaceRect);

		// Opposite handles share an icon: the two diagonal pairs, the top and bottom middles, and
		// the left and right middles each use one drawable.
		switch (decoType) {
		case SCALE_TL:
		case SCALE_BR:
			sizer.setBounds(irect);
			sizer.draw(canvas);
			break;
		case SCALE_TR:
		case SCALE_BL:
			sizer2.setBounds(irect);
			sizer2.draw(canvas);
			break;
		case SCALE_TM:
		case SCALE_BM:
			sizer3.setBounds(irect);
			sizer3.draw(canvas);
			break;
		case SCALE_LM:
		case SCALE_RM:
			sizer4.setBounds(irect);
			sizer4.draw(canvas);
			break;
		default:
			// nop
		}
	}

	/**
	 * Must be called on a thread with a Looper: the Handler is built when the Runnable is
	 * constructed, so finishedRunner is posted back to the calling thread once the worker
	 * finishes.
	 */
	public void simplifySelected(final Matrix zoomMatrix, final SpecialEventListener specialEventListener, final Runnable finishedRunner) {

		final Runnable simplifyRunner = new Runnable() {

			final Handler handler = new Handler();

			@Override
			public void run() {
				ManipulateCommand command;
				// Before simplifying, each selected node is cloned and a ManipulateCommand pairing
				// the clone with the live node is added; a node whose clone fails is logged and
				// gets no command.
				for (Node node : layerContainer.getSelected()) {
					try {
						Node clone = (Node) node.clone();
						command = new ManipulateCommand(clone, node);
						layerContainer.addCommand(command);
					} catch (CloneNotSupportedException e) {
						Log.e("SelectionComponent", "??", e);
					}
				}
				layerContainer.simplifySelected(zoomMatrix);
				handler.post(finishedRunner);
			}

		};
		if (specialEventListener != null) {
			// The waiting indicator is shown before the thread starts; nothing in this method
			// hides it again.
			specialEventListener.onShowWaiting();
		}
		Thread simplifyThread = new Thread(simplifyRunner);
		simplifyThread.start();

	}

	public enum SelectedDecoType {
		NONE, SCALE_TL, SCALE_TR, SCALE_BL, SCALE_BR, SCALE_TM, SCALE_BM, SCALE_LM, SCALE_RM, MOVE;
		/**
		 * True for the eight SCALE_ values, false for NONE and MOVE.
		 */
		public boolean isScale() {
			return this == SCALE_TL || this == SCALE_TR || this == SCALE_BL || this == SCALE_BR || this == SCALE_RM || this == SCALE_LM || this == SCALE_TM
					|| this == SCALE_BM;
		}
	}

	/**
	 * Changes the selected nodes' stroke and fill paints in place; if a node lacks either paint,
	 * only that paint is skipped.
	 */
	public void alphaSelected(int alpha) {
		for (Node object : layerContainer.getSelected()) {
			SMPaint paint = object.getStrokePaint();
			if (paint != null) {
				paint.setAlpha(alpha);
			}
			paint = object.getFillPaint();
			if (paint != null) {
				paint.setAlpha(alpha);
			}
		}

	}

	/**
	 * Sets the same color on both stroke and fill of every selected node, skipping any paint that
	 * is null.
	 */
	public void colorSelected(int colorInt) {
		for (Node object : layerContainer.getSelected()) {
			SMPaint paint = object.getStrokePaint();
			if (paint != null) {
				paint.setColor(colorInt);
			}
			paint = object.getFillPaint();
			if (paint != null) {
				paint.setColor(colorInt);
			}
		}

	}

}
