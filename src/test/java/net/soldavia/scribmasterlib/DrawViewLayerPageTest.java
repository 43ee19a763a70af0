/*
 * Builds drawings through the harness, then works the LayerContainer, PageContainer and
 * PageParameter directly and checks nodes, screen frames and exported pixels. The layer and page
 * tests check which objects belong where after each move. The export test counts non-yellow pixels
 * in rows and columns to find ruled and graph lines. The zoom test checks the zoom matrix after
 * two-finger pinches, after a reset and after fitting an A4 sheet.
 */
package net.soldavia.scribmasterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.page.Page;
import net.soldavia.scribmasterlib.page.PageContainer;
import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.svglib.tree.Node;

/**
 * Layers, pages, page backgrounds and zooming.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViewLayerPageTest {

	/**
	 * Any pixel other than opaque white counts as ink.
	 */
	static boolean inked(int pixel) {
		return pixel != Color.WHITE;
	}

	@Test
	public void layersHoldTheirOwnPathsAndAreHiddenFadedMovedCopiedMergedAndRemoved() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		LayerContainer layers = h.view.getLayerContainer();
		Layer main = layers.getActiveLayer();
		// The first and third strokes go to main and the second to the new layer; the second spans
		// y 300 to 200, so its bounds are centred at y 250.
		h.stroke(50, 50, 150, 100, 250, 150);
		Layer second = layers.createAndActivateLayer(layers.getNextLayerName());
		h.stroke(50, 300, 150, 250, 250, 200);
		layers.setActiveLayer(main);
		h.stroke(300, 50, 320, 200, 340, 350);
		assertEquals(2, main.getDrawableObjects().size());
		assertEquals(1, second.getDrawableObjects().size());
		assertEquals(250, second.getDrawableObjects().get(0).getBounds().centerY(), 0.01);

		second.setVisible(false);
		// A repaint is needed before a frame shows the change in visibility.
		h.repaint();
		assertEquals(Color.WHITE, h.frame().getPixel(150, 250));
		assertTrue(inked(h.frame().getPixel(150, 100)));
		second.setVisible(true);
		layers.setAlpha(second, 0x80);
		// A black stroke at alpha 0x80 over white leaves a red channel of 255 × (1 − 128/255) =
		// 127 = 0x7f, allowed to be off by 1.
		assertEquals(0x7f, Color.red(h.pixel(h.export(), 150, 250)), 1);
		layers.setAlpha(second, 0xff);

		// layerDown moves the second layer to index 0 and layerUp moves it back to index 1.
		layers.layerDown(second);
		assertSame(second, layers.getLayerAt(0));
		layers.layerUp(second);
		assertSame(second, layers.getLayerAt(1));

		layers.copyLayer(second);
		// The copy sits at index 2, and its node is a different object with equal bounds.
		Layer copy = layers.getLayerAt(2);
		Node copied = copy.getDrawableObjects().get(0);
		assertNotSame(second.getDrawableObjects().get(0), copied);
		assertEquals(second.getDrawableObjects().get(0).getBounds(), copied.getBounds());
		// Merging the copy leaves two layers, with the second layer active and holding both its
		// own node and the copied one.
		layers.mergeLayer(copy);
		assertEquals(2, layers.size());
		assertSame(second, layers.getActiveLayer());
		assertEquals(2, second.getDrawableObjects().size());

		// Removing the second layer makes main active, and the export no longer shows the stroke
		// at (150, 250).
		layers.remove(second);
		assertEquals(1, layers.size());
		assertSame(main, layers.getActiveLayer());
		Bitmap export = h.export();
		assertEquals(Color.WHITE, h.pixel(export, 150, 250));
		assertTrue(inked(h.pixel(export, 150, 100)));
	}

	@Test
	public void eachPageKeepsItsOwnDrawing() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		PageContainer pages = h.view.getPageContainer();
		h.stroke(50, 50, 150, 100, 250, 150);
		Node first = h.nodes().get(0);
		// A new page starts with no nodes, and its number is the page's index, so the second page
		// is 1.
		pages.createAndActivatePage();
		assertTrue(h.nodes().isEmpty());
		h.stroke(50, 300, 150, 250, 250, 200);
		Node second = h.nodes().get(0);
		assertEquals(2, pages.getPageSize());
		assertEquals(1, pages.getPageNumber());

		pages.previousPage();
		assertEquals(0, pages.getPageNumber());
		assertEquals(1, h.nodes().size());
		// Going back shows the very same node object, not a copy, and only the first page's stroke
		// is painted.
		assertSame(first, h.nodes().get(0));
		h.repaint();
		assertTrue(inked(h.frame().getPixel(150, 100)));
		assertEquals(Color.WHITE, h.frame().getPixel(150, 250));

		pages.nextPage();
		assertSame(second, h.nodes().get(0));
		pages.removeActivePage();
		assertEquals(1, pages.getPageSize());
		assertSame(first, h.nodes().get(0));
	}

	@Test
	public void aContainerWithoutBitmapsTakesAnAddedLayerAtOnce() throws Exception {
		// A container built with null already holds one layer, since one add makes the size 2.
		LayerContainer layers = new LayerContainer(null);
		Layer added = new Layer("Layer 2");
		assertTrue(layers.add(added));
		assertTrue(layers.contains(added));
		assertEquals(2, layers.size());
	}

	@Test
	public void removingEmptyPagesKeepsTheActiveOne() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		PageContainer pages = h.view.getPageContainer();
		h.stroke(50, 50, 150, 100, 250, 150);
		// Three pages: the first with a stroke and two empty ones, the last active; one empty page
		// goes, and the active page, now at index 1, stays.
		pages.createAndActivatePage();
		Page active = pages.createAndActivatePage();
		pages.removeEmptyPages();
		assertEquals(2, pages.getPageSize());
		assertSame(active, pages.getActivePage());
		assertEquals(1, pages.getPageNumber());
	}

	/** Pixels of a row (or column) of the export that are not the yellow background. */
	static int decorated(Bitmap export, boolean alongX, int at) {
		int count = 0;
		// Both directions scan getWidth() entries, which also covers a column because the export
		// is square, 400x400.
		for (int i = 0; i < export.getWidth(); i++) {
			int pixel = alongX ? export.getPixel(i, at) : export.getPixel(at, i);
			count += pixel != Color.YELLOW ? 1 : 0;
		}
		return count;
	}

	/** A row in the margin above the drawing that no ruled line touches. */
	static int rowBetweenLines(Bitmap export) {
		// Returns the first y from 2 to 29 whose row and the rows two above and two below are all
		// yellow.
		for (int y = 2; y < 30; y++) {
			if (decorated(export, true, y - 2) + decorated(export, true, y) + decorated(export, true, y + 2) == 0) {
				return y;
			}
		}
		throw new AssertionError("no free row");
	}

	@Test
	public void ruledAndGraphPagesAndTheBackgroundColourShowInTheExport() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.stroke(100, 100, 200, 150, 300, 300);
		h.view.setCanvasBackgroundColor(Color.YELLOW, true);
		Bitmap export = h.export();
		// Column 5 is wholly yellow, as the stroke starts at x 100 and no page lines are drawn
		// yet.
		assertEquals(Color.YELLOW, export.getPixel(5, 395));
		assertEquals(0, decorated(export, false, 5));

		// as the app's background dialog sets them
		h.view.getPageParameter().setPageType(PageParameter.PageType.RULED);
		h.view.getPageParameter().setExportPageDeco(true);
		h.view.onPageParameterChange();
		export = h.export();
		// Ruled lines cross column 5 at least four times; the graph page's vertical lines must
		// then cross the free row found between them.
		assertTrue(decorated(export, false, 5) >= 4);
		int free = rowBetweenLines(export);

		h.view.getPageParameter().setPageType(PageParameter.PageType.GRAPH);
		h.view.onPageParameterChange();
		export = h.export();
		assertTrue(decorated(export, true, free) >= 4);
	}

	@Test
	public void twoFingersZoomAndPanAndZoomCanBeResetOrFitToThePage() {
		DrawViewHarness h = new DrawViewHarness();
		// The fingers, 100 apart, move to 200 apart around x 200, so the zoom is 2 and (200, 200)
		// stays fixed.
		h.pinch(150, 200, 250, 200, 100, 200, 300, 200);
		assertEquals(2, h.view.getZoomFactor(), 0.001);
		assertEquals(2, h.zoom, 0.001);
		float[] mid = { 200, 200 };
		h.view.getZoomMatrix().mapPoints(mid);
		assertEquals(200, mid[0], 0.01);
		assertEquals(200, mid[1], 0.01);
		// a stroke on the zoomed view is stored in drawing coordinates
		h.stroke(200, 200, 250, 250, 300, 300);
		// View points 200..300 map to drawing points 200..250 at zoom 2, and the bounds add 2.5 on
		// each side.
		assertEquals(new RectF(197.5f, 197.5f, 252.5f, 252.5f), h.nodes().get(0).getBounds());

		h.view.resetZoom();
		assertTrue(h.view.getZoomMatrix().isIdentity());
		// Both fingers move by (50, 30) and keep their distance, so this pinch only pans: the
		// origin maps to (50, 30) and the zoom stays 1.
		h.pinch(100, 200, 200, 200, 150, 230, 250, 230);
		float[] origin = { 0, 0 };
		h.view.getZoomMatrix().mapPoints(origin);
		assertEquals(50, origin[0], 0.01);
		assertEquals(30, origin[1], 0.01);
		assertEquals(1, h.view.getZoomFactor(), 0.001);

		PageParameter page = h.view.getPageParameter();
		page.setPageSize(PageParameter.PageSize.A4);
		h.view.onPageParameterChange();
		h.view.zoomToPage();
		// An A4 sheet of 210 by 297 mm, fitted into the 400x400 view and centred; its height, the
		// longer side, fills more than 350 pixels.
		RectF sheet = new RectF(0, 0, 210 * page.getPixelPerMM(), 297 * page.getPixelPerMM());
		h.view.getZoomMatrix().mapRect(sheet);
		assertTrue(sheet.toString(), new RectF(0, 0, 400, 400).contains(sheet));
		assertEquals(200, sheet.centerX(), 0.5);
		assertEquals(200, sheet.centerY(), 0.5);
		assertTrue(sheet.height() > 350);
	}

	@Test
	public void aNewLayoutKeepsTheUnsavedChangesAndTheFileName() {
		DrawViewHarness h = new DrawViewHarness();
		h.stroke(100, 100, 200, 200);
		h.view.getLoadSaveComponent().setLastFileName("plan.svg");
		// A new layout of 400x300 keeps the autosave flag, and the stored name reads back without
		// its ".svg" ending.
		h.view.layout(0, 0, DrawViewHarness.SIZE, 300);
		h.idle();
		assertTrue(h.view.getLoadSaveComponent().isNeedsAutosave());
		assertEquals("plan", h.view.getLoadSaveComponent().getLastFileName());
	}
}
