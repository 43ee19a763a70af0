/*
 * Drives a DrawViewHarness with finger strokes in each form mode, then checks the nodes of the
 * active layer, pixels of the exported drawing mapped through the harness's export matrix, and
 * undo and redo. The fill tests wait on the view's fillTask and then run the main looper, because
 * the fill node is added only after that task ends. The last tests call ScanlineFiller directly on
 * 12x5 bitmaps to check single-cell gaps and the edge columns.
 */
package net.soldavia.scribmasterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.soldavia.scribmasterlib.DrawingConstants.FormMode;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.svglib.tree.SVGEllipse;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGRect;
import net.soldavia.scribmasterlib.svglib.tree.SVGText;

/**
 * Forms, text, the object eraser, the pipette and the flood fill, each with undo and redo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViewFormTest {

	/**
	 * Any pixel other than opaque white counts as ink, so anti-aliased edges and coloured strokes
	 * both pass.
	 */
	static boolean inked(int pixel) {
		return pixel != Color.WHITE;
	}

	@Test
	public void lineRectangleOvalAndBezierBecomeTheirNodes() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.view.getPaint().setStrokeWidth(4);
		h.view.setFormMode(FormMode.LINE);
		h.stroke(40, 40, 90, 70, 140, 60);
		h.view.setFormMode(FormMode.RECTANGLE);
		h.stroke(200, 40, 260, 80, 300, 120);
		h.view.setFormMode(FormMode.OVAL);
		h.stroke(40, 200, 100, 250, 160, 300);
		h.view.setFormMode(FormMode.BEZIER);
		h.stroke(220, 220, 260, 300, 300, 340);

		assertEquals(4, h.nodes().size());
		SVGPath line = (SVGPath) h.nodes().get(0);
		// A line keeps only the down point and the lift point, so its path has two actions and
		// ends at x 140, skipping the middle point (90, 70).
		assertEquals(2, line.getPath().getSize());
		assertEquals(140, line.getPath().getAllActions().getLast().getDestX(), 0);
		// The dragged box 200..300 by 40..120 grows by 2 on each side, half the stroke width of 4,
		// while the ellipse on the next line keeps the dragged box.
		assertEquals(new RectF(198, 38, 302, 122), ((SVGRect) h.nodes().get(1)).getBounds());
		assertEquals(new RectF(40, 200, 160, 300), ((SVGEllipse) h.nodes().get(2)).getEllipse());
		SVGPath bezier = (SVGPath) h.nodes().get(3);
		assertEquals(PathAction.PathActionType.CUBIC_TO, bezier.getPath().getAllActions().getLast().getType());
		// a finished bezier is selected for editing its points
		assertEquals(FormMode.SELECTION, h.view.getFormMode());
		assertTrue(h.view.getLayerContainer().isSelected(bezier));
		assertTrue(h.view.getSelectionComponent().isShowManipulationPoints());

		Bitmap export = h.export();
		// (90, 50) lies on the line from (40, 40) to (140, 60), since y = 40 + 50 × 20/100; (250,
		// 40) is on the rectangle's top edge and (250, 80) inside it, which stays white, so the
		// rectangle is not filled.
		assertTrue(inked(h.pixel(export, 90, 50)));
		assertTrue(inked(h.pixel(export, 250, 40)));
		assertEquals(Color.WHITE, h.pixel(export, 250, 80));
		// (40, 250) is the oval's left end and (100, 250) its centre, which must stay white.
		assertTrue(inked(h.pixel(export, 40, 250)));
		assertEquals(Color.WHITE, h.pixel(export, 100, 250));

		// Two undos drop the bezier and the oval, and one redo brings the oval back as the third
		// node.
		h.view.undo();
		h.view.undo();
		assertEquals(2, h.nodes().size());
		h.view.redo();
		assertTrue(h.nodes().get(2) instanceof SVGEllipse);
	}

	@Test
	public void textIsPlacedWhereTheTextToolWasTapped() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.view.setFormMode(FormMode.TEXT);
		// A tap in TEXT mode adds no node; it only reports the place through onPlaceText, which
		// the harness stores in textPlaces.
		h.stroke(120, 150, 120, 150);
		assertEquals(1, h.textPlaces.size());
		float[] at = h.textPlaces.get(0);
		// as the app's listener does once the text is entered
		h.view.placeText("Hello", 24, at[0], at[1]);
		SVGText text = (SVGText) h.nodes().get(0);
		assertEquals("Hello", text.getText());
		assertEquals(120, text.getX(), 0);
		assertEquals(150, text.getY(), 0);
		assertTrue(h.view.getLayerContainer().isSelected(text));
		assertEquals(FormMode.SELECTION, h.view.getFormMode());
		RectF box = text.getBounds();
		Bitmap export = h.export();
		// The exact pixels of the glyphs are not known, so the middle row of the text's bounds is
		// scanned for any ink.
		boolean inked = false;
		for (float x = box.left; x < box.right; x++) {
			inked |= inked(h.pixel(export, x, box.centerY()));
		}
		assertTrue(inked);
		h.view.undo();
		assertTrue(h.nodes().isEmpty());
	}

	@Test
	public void objectEraserRemovesTheTouchedPathsOnly() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.stroke(50, 50, 150, 60, 250, 70);
		h.stroke(50, 200, 150, 210, 250, 220);
		h.view.setFormMode(FormMode.OVAL);
		h.stroke(300, 300, 380, 380);
		h.view.setFormMode(FormMode.OBJECT_ERASER);
		// The eraser runs down x 150 from y 20 to 100 and crosses only the first stroke, which is
		// near y 60 there; the second stroke (centre y 210) and the oval stay.
		h.stroke(150, 20, 150, 40, 150, 60, 150, 80, 150, 100);
		assertEquals(2, h.nodes().size());
		assertEquals(210, h.nodes().get(0).getBounds().centerY(), 1);
		assertTrue(h.nodes().get(1) instanceof SVGEllipse);
		h.view.undo();
		assertEquals(3, h.nodes().size());
	}

	@Test
	public void lassoEraserCutsThePointsInsideItOutOfAPath() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		// With object erasing off, the eraser's stroke is used as a lasso that cuts points out of
		// paths instead of removing whole paths.
		h.view.getConfig().setEraseObjects(false);
		float[] xy = new float[62];
		// 31 points from (50, 200) to (350, 230), x rising by 10 and y by 1; the lasso 170..230 by
		// 170..260 holds points 12 to 18.
		for (int i = 0; i < 31; i++) {
			xy[2 * i] = 50 + 10 * i;
			xy[2 * i + 1] = 200 + i;
		}
		h.stroke(xy);
		h.view.setFormMode(FormMode.OBJECT_ERASER);
		h.stroke(170, 170, 230, 170, 230, 260, 170, 260, 170, 170);
		assertEquals(1, h.nodes().size());
		Bitmap export = h.export();
		// (200, 215) is point 15, inside the lasso, while (100, 205) and (300, 225) are points 5
		// and 25 on the two parts left outside.
		assertEquals(Color.WHITE, h.pixel(export, 200, 215));
		assertTrue(inked(h.pixel(export, 100, 205)));
		assertTrue(inked(h.pixel(export, 300, 225)));
		h.view.undo();
		export = h.export();
		assertTrue(inked(h.pixel(export, 200, 215)));
	}

	@Test
	public void lassoEraserRemovesAStrokeInsideItAndLeavesAnOvalOutside() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.view.getConfig().setEraseObjects(false);
		// This stroke lies wholly inside the lasso 80..160 by 80..140, so it is removed entirely,
		// while the oval at 300..380 lies outside.
		h.stroke(100, 100, 120, 110, 140, 120);
		h.view.setFormMode(FormMode.OVAL);
		h.stroke(300, 300, 380, 380);
		h.view.setFormMode(FormMode.OBJECT_ERASER);
		h.stroke(80, 80, 160, 80, 160, 140, 80, 140, 80, 80);
		assertEquals(1, h.nodes().size());
		assertTrue(h.nodes().get(0) instanceof SVGEllipse);
		h.view.undo();
		assertEquals(2, h.nodes().size());
	}

	@Test
	public void pipetteReportsTheColourUnderTheFinger() {
		DrawViewHarness h = new DrawViewHarness();
		h.view.getPaint().setColor(Color.RED);
		h.view.getPaint().setStrokeWidth(20);
		// A 20 wide red stroke through (200, 110), where the pipette drag ends.
		h.stroke(100, 100, 200, 110, 300, 120);
		h.view.getPaint().setColor(Color.BLACK);
		// The frame is taken before the pipette touches, to compare with the frame after the
		// finger is lifted.
		Bitmap before = h.frame();
		h.view.backupFormMode();
		h.view.setFormMode(FormMode.PIPETTE);
		h.stroke(200, 300, 200, 200, 200, 110);
		assertEquals(Color.RED, (int) h.colors.get(h.colors.size() - 1));
		// the cross shows only while the finger is down
		assertTrue(before.sameAs(h.frame()));
	}

	@Test
	public void pipetteDraggedPastTheTopLeftKeepsTheLastColour() {
		DrawViewHarness h = new DrawViewHarness();
		h.view.getPaint().setColor(Color.RED);
		h.view.getPaint().setStrokeWidth(20);
		// A red stroke along y 50 from x 10, so the drag's point (30, 50) is on it.
		h.stroke(10, 50, 100, 50, 200, 50);
		h.view.getPaint().setColor(Color.BLACK);
		h.frame();
		h.view.setFormMode(FormMode.PIPETTE);
		// The drag ends beyond the left edge (x -20) and then the top edge (y -20); the last
		// colour reported must still be the red picked at (30, 50).
		h.stroke(100, 100, 30, 50, -20, 50, 30, -20);
		assertEquals(Color.RED, (int) h.colors.get(h.colors.size() - 1));
	}

	/** Taps with the fill tool and waits for the fill to be added. */
	static void fill(DrawViewHarness h, float x, float y) throws Exception {
		h.view.setFormMode(FormMode.FILL);
		h.stroke(x, y);
		// get blocks until the fill task ends, and idle then runs the work it posted to the main
		// thread.
		h.view.fillTask.get();
		h.idle();
	}

	@Test
	public void fillCoversTheTouchedRegionOnlyAndUndoes() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.view.setFormMode(FormMode.RECTANGLE);
		h.stroke(50, 50, 150, 150);
		h.stroke(200, 50, 300, 150);
		h.view.getPaint().setColor(Color.RED);
		fill(h, 100, 100);
		// The fill is added as an image, the third node after the two rectangles.
		assertTrue(h.nodes().get(2) instanceof SVGImage);
		// a second tap on the filled area has nothing to fill
		h.stroke(100, 100);
		// A second tap on the filled area may cancel the task, and then get throws
		// CancellationException, which is ignored here.
		try {
			h.view.fillTask.get();
		} catch (CancellationException nothingToFill) {
		}
		h.idle();
		assertEquals(3, h.nodes().size());
		Bitmap export = h.export();
		assertEquals(Color.RED, h.pixel(export, 100, 100));
		assertEquals(Color.RED, h.pixel(export, 60, 140));
		// The second rectangle's inside and the area outside both rectangles stay white, so the
		// fill stayed inside the tapped rectangle.
		assertEquals(Color.WHITE, h.pixel(export, 250, 100));
		assertEquals(Color.WHITE, h.pixel(export, 100, 200));
		h.view.undo();
		assertEquals(2, h.nodes().size());
		assertEquals(Color.WHITE, h.pixel(h.export(), 100, 100));
	}

	@Test
	public void fillStopsAtAnOutlineOfAnotherColour() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.view.setCanvasBackgroundColor(Color.WHITE, false);
		h.view.getPaint().setStrokeWidth(4);
		h.view.getPaint().setColor(Color.BLUE);
		h.view.setFormMode(FormMode.RECTANGLE);
		h.stroke(100, 100, 200, 200);
		h.view.getPaint().setColor(Color.RED);
		fill(h, 150, 150);
		// The full repaint runs now, so the bitmap from getDrawingAsNewBitmap includes the fill.
		h.repaint();
		Bitmap drawing = h.view.getDrawingAsNewBitmap();
		assertEquals(Color.RED, drawing.getPixel(150, 150));
		// Red at row 102 and at (197, 197) shows that the fill reaches right up to the outline.
		assertEquals(Color.RED, drawing.getPixel(150, 102));
		assertEquals(Color.RED, drawing.getPixel(197, 197));
		// the inner rows of the outline keep their colour
		for (int x = 102; x <= 198; x++) {
			assertEquals(Color.BLUE, drawing.getPixel(x, 101));
			assertEquals(Color.BLUE, drawing.getPixel(x, 198));
		}
	}

	/** A 12x5 black frame, white in row 2 from x0 to x1 and in row 1 at the cells above, filled red from (5, 2). */
	static Bitmap fillFrame(int x0, int x1, int... above) {
		Bitmap source = Bitmap.createBitmap(12, 5, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.BLACK);
		for (int x = x0; x <= x1; x++) {
			source.setPixel(x, 2, Color.WHITE);
		}
		for (int x : above) {
			source.setPixel(x, 1, Color.WHITE);
		}
		// The target starts fully transparent, so cells the fill never reaches read 0.
		Bitmap target = Bitmap.createBitmap(12, 5, Bitmap.Config.ARGB_8888);
		ScanlineFiller filler = new ScanlineFiller(source, target, false, ScanlineFiller.FloodFillMode.PIXEL);
		// fill must report success for the seed (5, 2), replacing white with red.
		assertTrue(filler.fill(5, 2, Color.WHITE, Color.RED));
		return target;
	}

	@Test
	public void fillReachesAPocketBehindAOneCellGap() {
		// Row 2 is open from x 1 to 10, and above it only cells 1 and 3; both pockets must turn
		// red although cell 2 between them is black, while border cell (6, 0) stays 0.
		Bitmap target = fillFrame(1, 10, 1, 3);
		assertEquals(Color.RED, target.getPixel(1, 1));
		assertEquals(Color.RED, target.getPixel(3, 1));
		assertEquals(0, target.getPixel(6, 0));
	}

	@Test
	public void fillReachesPocketsThroughTheEdgeColumns() {
		// row 2 is open edge to edge, above it only the outer cells
		Bitmap target = fillFrame(0, 11, 0, 11);
		// x 0 and x 11 are the first and last columns of the 12 wide bitmap.
		assertEquals(Color.RED, target.getPixel(0, 1));
		assertEquals(Color.RED, target.getPixel(11, 1));
	}

	@Test
	public void fillOfAnEmptyCanvasCoversBothEdgeColumns() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.view.setCanvasBackgroundColor(Color.WHITE, false);
		h.view.getPaint().setColor(Color.RED);
		// An empty canvas filled from its centre must turn row 200 red from x 0 to x SIZE - 1 =
		// 399.
		fill(h, 200, 200);
		h.repaint();
		Bitmap drawing = h.view.getDrawingAsNewBitmap();
		assertEquals(Color.RED, drawing.getPixel(0, 200));
		assertEquals(Color.RED, drawing.getPixel(DrawViewHarness.SIZE - 1, 200));
	}

	@Test
	public void fillOfAnOpenRowEndsAtTheRightEdge() {
		Bitmap source = Bitmap.createBitmap(12, 5, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.WHITE);
		Bitmap target = Bitmap.createBitmap(12, 5, Bitmap.Config.ARGB_8888);
		ScanlineFiller filler = new ScanlineFiller(source, target, false, ScanlineFiller.FloodFillMode.PIXEL);
		// The cancel check counts its calls and turns true after the 1000th, so a fill that keeps
		// running on the open row stops instead of hanging the test; passing needs fill to return
		// true with the last column, x 11, red.
		final int[] turns = { 0 };
		filler.setCancelCheck(() -> ++turns[0] > 1000);
		assertTrue(filler.fill(5, 2, Color.WHITE, Color.RED));
		assertEquals(Color.RED, target.getPixel(11, 2));
	}
}
