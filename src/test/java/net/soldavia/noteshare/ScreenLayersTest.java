/*
 * Tests the layers dialog, whose list shows the topmost layer first: with k layers, row n is the
 * layer at index k-1-n. `twoLayers` builds the common setup: a stroke at y 100, then a new layer
 * that becomes active and gets a stroke at y 250. The tests click row buttons and check the
 * container's order, active layer, visibility, alpha and children, plus canvas pixels taken from a
 * frame and shifted by the view's window position.
 */
package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import net.soldavia.scribmasterlib.DrawingConstants.FormMode;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;

/**
 * The layers dialog and its rows (topmost layer first).
 */
public class ScreenLayersTest extends ScreenTestBase {

	LayerContainer layers() {
		return drawView.getLayerContainer();
	}

	Dialog openLayers() {
		click(R.id.layerButton);
		return dialog();
	}

	/** Row n of the open layers dialog, counted from the top. */
	View row(Dialog dialog, int n) {
		ListView list = (ListView) dialog.findViewById(R.id.layersListView);
		// Idling lets the list lay out its rows before one is read by position.
		idle();
		View row = list.getChildAt(n);
		assertNotNull(row);
		return row;
	}

	void clickRow(Dialog dialog, int n, int button) {
		click(row(dialog, n).findViewById(button));
	}

	/** Two layers: a stroke at y 100 on the bottom one, a stroke at y 250 on the top one. */
	Dialog twoLayers() {
		// This stroke goes on the single starting layer. The layer added next becomes active and
		// receives the second stroke.
		stroke(40, 100, 140, 100, 240, 100);
		Dialog dialog = openLayers();
		click(dialog.findViewById(R.id.newLayerButton));
		assertEquals(2, layers().size());
		stroke(40, 250, 140, 250, 240, 250);
		return dialog;
	}

	int screenPixel(float x, float y) {
		int[] at = new int[2];
		drawView.getLocationInWindow(at);
		return frame().getPixel((int) x + at[0], (int) y + at[1]);
	}

	@Test
	public void newLayerRowsActivateAndShowTheirPreview() {
		Dialog dialog = twoLayers();
		Layer bottom = layers().getLayerAt(0);
		Layer top = layers().getLayerAt(1);
		assertSame(top, layers().getActiveLayer());
		assertEquals(1, top.getDrawableObjects().getChildren().size());
		assertEquals(1, bottom.getDrawableObjects().getChildren().size());

		// With two layers, row 1 is the bottom layer (index 0).
		click(row(dialog, 1));
		assertSame(bottom, layers().getActiveLayer());
		// the bottom layer's preview shows its stroke
		Bitmap preview = ((BitmapDrawable) ((ImageView) row(dialog, 1).findViewById(R.id.previewImage)).getDrawable()).getBitmap();
		// Any pixel with alpha above zero counts as ink.
		boolean inked = false;
		for (int x = 0; x < preview.getWidth(); x++) {
			for (int y = 0; y < preview.getHeight(); y++) {
				inked |= Color.alpha(preview.getPixel(x, y)) > 0;
			}
		}
		assertTrue(inked);
	}

	@Test
	public void visibilityAndOpacityOfALayer() throws Exception {
		Dialog dialog = twoLayers();
		assertNotEquals(Color.WHITE, screenPixel(140, 250));
		// Row 0 is the top layer (index 1). Hiding it turns its stroke at y 250 white, while y 100
		// still shows.
		clickRow(dialog, 0, R.id.visibleButton);
		assertFalse(layers().getLayerAt(1).isVisible());
		assertEquals(Color.WHITE, screenPixel(140, 250));
		assertNotEquals(Color.WHITE, screenPixel(140, 100));
		clickRow(dialog, 0, R.id.visibleButton);
		assertTrue(layers().getLayerAt(1).isVisible());

		android.widget.SeekBar bar = (android.widget.SeekBar) row(dialog, 1).findViewById(R.id.opacityBar);
		// Drags the thumb from the right end to 30% of the track. With progress 0–255, that is 0.3
		// × 255 = 76.5, so about 77 with a tolerance of 8.
		drag(bar, bar.getWidth() - bar.getPaddingRight(), bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.3f);
		int alpha = layers().getLayerAt(0).getAlpha();
		assertEquals(bar.getProgress(), alpha);
		assertEquals(77, alpha, 8);
		// the bottom layer's stroke now shows through at that opacity
		assertEquals(255 - alpha, Color.red(screenPixel(140, 100)), 12);
		assertEquals(Color.BLACK, screenPixel(140, 250));
		screen("layers");
	}

	@Test
	public void anActiveMiddleLayerIsShownBetweenTheOthers() {
		stroke(40, 150, 140, 150, 240, 150);
		Dialog dialog = openLayers();
		click(dialog.findViewById(R.id.newLayerButton));
		// The red vertical stroke on the middle layer crosses the bottom layer's horizontal line
		// at (140,150).
		drawView.getPaint().setColor(Color.RED);
		drawView.getPaint().setStrokeWidth(12);
		stroke(140, 60, 140, 150, 140, 240);
		click(dialog.findViewById(R.id.newLayerButton));
		stroke(40, 300, 140, 300, 240, 300);
		// rows: top, middle, bottom; the middle one made active, then OK
		click(row(dialog, 1));
		// OK closes the dialog, and the layer chosen in it stays active.
		click(dialog.findViewById(R.id.okButton));
		assertSame(layers().getLayerAt(1), layers().getActiveLayer());
		// the red middle stroke lies over the black bottom one
		assertEquals(Color.RED, screenPixel(140, 150));
	}

	@Test
	public void removeUpAndDown() {
		Dialog dialog = twoLayers();
		click(dialog.findViewById(R.id.newLayerButton));
		Layer a = layers().getLayerAt(0);
		Layer b = layers().getLayerAt(1);
		Layer c = layers().getLayerAt(2);
		// rows: c, b, a
		clickRow(dialog, 2, R.id.upButton);
		assertSame(a, layers().getLayerAt(1));
		// Row 0 is c; moving it down gives the order b, c, a.
		clickRow(dialog, 0, R.id.downButton);
		assertSame(c, layers().getLayerAt(1));
		assertSame(a, layers().getLayerAt(2));
		// The rows now read a, c, b, so row 0 removes a. The active layer must still belong to the
		// container.
		clickRow(dialog, 0, R.id.removeButton);
		assertEquals(2, layers().size());
		assertFalse(layers().contains(a));
		assertTrue(layers().contains(layers().getActiveLayer()));
	}

	@Test
	public void mergeDownAndCopy() {
		Dialog dialog = twoLayers();
		// Row 0 (the top layer) is copied. The copy lands at index 2 and holds its own object, not
		// the original one.
		clickRow(dialog, 0, R.id.copyLayerButton);
		assertEquals(3, layers().size());
		assertEquals(1, layers().getLayerAt(2).getDrawableObjects().getChildren().size());
		assertNotEquals(layers().getLayerAt(1).getDrawableObjects().getChildren().get(0),
				layers().getLayerAt(2).getDrawableObjects().getChildren().get(0));
		// The rows now read copy, original top, bottom. Merging row 1 down moves its stroke into
		// the bottom layer, which then holds two children and becomes active.
		clickRow(dialog, 1, R.id.mergedownButton);
		assertEquals(2, layers().size());
		assertEquals(2, layers().getLayerAt(0).getDrawableObjects().getChildren().size());
		assertSame(layers().getLayerAt(0), layers().getActiveLayer());
	}

	@Test
	public void imageLayerLoadsAPickedImageAndSelectAllSelects() throws Exception {
		stroke(40, 100, 140, 100, 240, 100);
		stroke(40, 200, 140, 200, 240, 200);
		Dialog dialog = openLayers();
		// Select-all closes the dialog, selects both strokes and switches to selection mode.
		click(dialog.findViewById(R.id.selectAllButton));
		assertFalse(dialog.isShowing());
		assertEquals(2, layers().getSelected().size());
		assertEquals(FormMode.SELECTION, drawView.getFormMode());

		dialog = openLayers();
		click(dialog.findViewById(R.id.imageLayerButton));
		// The image-layer button asks for a picture, answered here with a 60×40 image. The loop
		// then waits for a third node.
		answerPick("picked.png", 60, 40, Color.GREEN);
		for (int i = 0; i < 100 && nodes().size() < 3; i++) {
			idle();
		}
		assertTrue(nodes().get(2) instanceof SVGImage);
		// fitted into the view at its own proportions, and selected
		assertEquals(1.5, nodes().get(2).getBounds().width() / nodes().get(2).getBounds().height(), 0.05);
		assertTrue(layers().isSelected(nodes().get(2)));
	}
}
