/*
 * Drives the drawing view's selection mode through DrawViewHarness and checks the result. It draws
 * shapes as strokes, then uses taps, drags and handle drags to select, move, scale and edit them.
 * Each test checks node bounds, the layer container's selected list, exported pixels and
 * undo/redo. Most tests start from twoRectangles, which leaves the view in selection mode, and
 * call h.frame() after a tap before dragging the selection.
 */
package net.soldavia.scribmasterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.soldavia.scribmasterlib.DrawingConstants.FormMode;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;

/**
 * Selecting by tap and by rectangle, and what the app does with a selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViewSelectionTest {

	/** Two rectangles (100,100)-(200,200) and (250,250)-(350,300), then selection mode. */
	static DrawViewHarness twoRectangles() {
		DrawViewHarness h = new DrawViewHarness();
		// With a stroke width of 4, bounds reach half the width past the drawn edges, so the
		// rectangle from 100 to 200 measures 98 to 202 (see the undo checks).
		h.view.getPaint().setStrokeWidth(4);
		h.view.setFormMode(FormMode.RECTANGLE);
		h.stroke(100, 100, 200, 200);
		h.stroke(250, 250, 350, 300);
		h.view.setFormMode(FormMode.SELECTION);
		return h;
	}

	/**
	 * Adds up the absolute differences of all four edges and passes only if the sum is within
	 * 0.01; the message prints both rectangles.
	 */
	static void assertBounds(RectF expected, Node node) {
		RectF bounds = node.getBounds();
		assertEquals(expected.toString() + " " + bounds, 0, Math.abs(expected.left - bounds.left) + Math.abs(expected.top - bounds.top)
				+ Math.abs(expected.right - bounds.right) + Math.abs(expected.bottom - bounds.bottom), 0.01);
	}

	static LayerContainer layers(DrawViewHarness h) {
		return h.view.getLayerContainer();
	}

	@Test
	public void tapSelectsTheTouchedObjectAndARectangleThoseInside() {
		DrawViewHarness h = twoRectangles();
		// A one-point stroke acts as a tap; (150,150) lies inside the first rectangle, whose node
		// is selected alone.
		h.stroke(150, 150);
		assertEquals(1, layers(h).getSelected().size());
		assertSame(h.nodes().get(0), layers(h).getSelected().get(0));
		assertEquals(1, h.objectsSelected);
		// A drag from (240,240) to (360,310) spans a box that encloses the second rectangle's
		// bounds (248..352, 248..302) but not the first, and it replaces the earlier selection
		// rather than adding to it.
		h.stroke(240, 240, 300, 280, 360, 310);
		assertEquals(1, layers(h).getSelected().size());
		assertSame(h.nodes().get(1), layers(h).getSelected().get(0));
		// The box from (90,90) to (360,310) encloses both rectangles.
		h.stroke(90, 90, 200, 200, 360, 310);
		assertEquals(2, layers(h).getSelected().size());
		// a straight horizontal line has a size too
		h.view.setFormMode(FormMode.LINE);
		h.stroke(50, 370, 350, 370);
		h.view.setFormMode(FormMode.SELECTION);
		// The tap at y=370 lands on the line, although the line's geometry has no height.
		h.stroke(200, 370);
		assertSame(h.nodes().get(2), layers(h).getSelected().get(0));
	}

	@Test
	public void draggingTheSelectionMovesItAndUndoPutsItBack() throws Exception {
		DrawViewHarness h = twoRectangles();
		h.stroke(150, 150);
		h.frame();
		// The drag runs from (150,150) to (190,210), an offset of (40,60), so 98..202 becomes
		// 138..242 across and 158..262 down. The second rectangle stays where it was.
		h.stroke(150, 150, 160, 170, 180, 190, 190, 210);
		assertBounds(new RectF(138, 158, 242, 262), h.nodes().get(0));
		assertBounds(new RectF(248, 248, 352, 302), h.nodes().get(1));
		Bitmap export = h.export();
		// (190,160) lies on the moved top edge (100+60). (150,200) was on the old bottom edge and
		// must now be blank.
		assertNotEquals(Color.WHITE, h.pixel(export, 190, 160));
		assertEquals(Color.WHITE, h.pixel(export, 150, 200));
		h.view.undo();
		assertBounds(new RectF(98, 98, 202, 202), h.nodes().get(0));
		h.view.redo();
		assertBounds(new RectF(138, 158, 242, 262), h.nodes().get(0));
	}

	@Test
	public void theCornerHandleScalesTheSelection() {
		DrawViewHarness h = twoRectangles();
		h.stroke(150, 150);
		h.frame();
		// Converts the selector size from dp to pixels through the display density.
		float handle = h.view.getConfig().getDpSelectorSize() * h.activity.getResources().getDisplayMetrics().density;
		// the bottom right handle sits one handle size outside the corner
		h.stroke(200 + handle, 200 + handle, 225 + handle, 225 + handle, 250 + handle, 250 + handle);
		assertBounds(new RectF(98.923f, 98.923f, 249.077f, 249.077f), h.nodes().get(0));
		h.view.undo();
		// Undo puts the bounds back to the original 98..202.
		assertBounds(new RectF(98, 98, 202, 202), h.nodes().get(0));
	}

	@Test
	public void afterDeselectingAFormerHandleSpotStartsASelectionRectangle() {
		DrawViewHarness h = twoRectangles();
		h.stroke(150, 150);
		h.frame();
		// A tap on empty canvas clears the selection, so the handles are gone.
		h.stroke(50, 350);
		h.frame();
		float handle = h.view.getConfig().getDpSelectorSize() * h.activity.getResources().getDisplayMetrics().density;
		// The drag starts where the handle used to be and ends at (360,310). Its box encloses only
		// the second rectangle.
		h.stroke(200 + handle, 200 + handle, 300, 280, 360, 310);
		assertEquals(Arrays.asList(h.nodes().get(1)), layers(h).getSelected());
	}

	/** A stroke selected with its points shown, its middle point dragged from (150,130) to (150,230). */
	DrawViewHarness dragPointOfAStroke() {
		// In the default form mode this draws a three-point stroke. The tap on its middle point
		// selects it, and toggling shows its points so the next drag moves that point down by 100.
		DrawViewHarness h = new DrawViewHarness();
		h.stroke(100, 100, 150, 130, 200, 160);
		h.view.setFormMode(FormMode.SELECTION);
		h.stroke(150, 130);
		h.view.toggleShowManipulationPoints();
		h.frame();
		h.stroke(150, 130, 150, 180, 150, 230);
		return h;
	}

	@Test
	public void aPointOfAPathIsDraggedWhenPointsAreShown() {
		DrawViewHarness h = dragPointOfAStroke();
		SVGPath path = (SVGPath) h.nodes().get(0);
		// Action 0 is the move-to, so index 1 is the dragged middle point.
		PathAction moved = path.getPath().getAllActions().get(1);
		assertEquals(150, moved.getDestX(), 0.5);
		assertEquals(230, moved.getDestY(), 0.5);
		h.view.undo();
		moved = ((SVGPath) h.nodes().get(0)).getPath().getAllActions().get(1);
		assertEquals(130, moved.getDestY(), 0.5);
	}

	@Test
	public void undoAfterAPointEditAndAMoveTakesBackTheMoveOnly() {
		DrawViewHarness h = dragPointOfAStroke();
		// Toggling again hides the points, so the next drag moves the whole path instead of one
		// point.
		h.view.toggleShowManipulationPoints();
		h.frame();
		// Moves the selection 20 pixels to the right, which undo must take back while keeping the
		// point edit.
		h.stroke(180, 180, 190, 180, 200, 180);
		Node edited = h.nodes().get(0);
		h.view.undo();
		// Undoing the move keeps the same node object rather than swapping in a copy.
		assertSame(edited, h.nodes().get(0));
		PathAction point = ((SVGPath) h.nodes().get(0)).getPath().getAllActions().get(1);
		assertEquals(150, point.getDestX(), 0.5);
		assertEquals(230, point.getDestY(), 0.5);
		// The points span 100..200 across and 100..230 down after the edit, and the bounds stretch
		// 2.5 beyond them on each side.
		assertBounds(new RectF(97.5f, 97.5f, 202.5f, 232.5f), h.nodes().get(0));
	}

	@Test
	public void deleteRotateColourAndAlphaActOnTheSelection() throws Exception {
		DrawViewHarness h = twoRectangles();
		// The box from (240,240) to (360,310) selects the second rectangle only.
		h.stroke(240, 240, 360, 310);
		// A quarter turn swaps the bounds from 104 by 54 to 54 by 104 and keeps the centre at
		// x=300.
		h.view.rotateSelected(90);
		RectF rotated = h.nodes().get(1).getBounds();
		assertEquals(54, rotated.width(), 0.01);
		assertEquals(104, rotated.height(), 0.01);
		assertEquals(300, rotated.centerX(), 0.01);
		h.view.undo();
		assertEquals(104, h.nodes().get(1).getBounds().width(), 0.01);

		// Colours the still-selected second rectangle. The tap then moves the selection to the
		// first one, which gets alpha 0x80.
		h.view.colorSelected(Color.GREEN);
		h.stroke(150, 150);
		h.view.alphaSelected(0x80);
		Bitmap export = h.export();
		// (300,250) lies on the second rectangle's top edge.
		assertEquals(Color.GREEN, h.pixel(export, 300, 250));
		// (150,100) lies on the first rectangle's top edge, which is now half transparent, so its
		// red channel comes out near 0x7f.
		int half = h.pixel(export, 150, 100);
		assertEquals(0x7f, Color.red(half), 1);

		// Only the first rectangle is selected here, so one node remains.
		h.view.deleteSelected();
		assertEquals(1, h.nodes().size());
		// a tap on the empty canvas clears the selection; the delete still undoes
		h.stroke(50, 350);
		h.view.undo();
		assertEquals(2, h.nodes().size());
	}

	@Test
	public void aSelectionListedLastFirstIsDeletedAndUndoneInPlace() {
		DrawViewHarness h = twoRectangles();
		Node first = h.nodes().get(0), second = h.nodes().get(1);
		// The selection lists the second node before the first. Undoing the delete must still
		// restore the drawing's original order.
		layers(h).addSelected(second);
		layers(h).addSelected(first);
		h.view.deleteSelected();
		h.view.undo();
		assertEquals(Arrays.asList(first, second), h.nodes());
	}

	@Test
	public void simplifyTurnsTheSelectedPathIntoCurves() throws Exception {
		DrawViewHarness h = new DrawViewHarness();
		h.stroke(50, 200, 60, 210, 70, 215, 80, 217, 90, 230, 100, 240, 110, 250, 120, 255);
		h.view.setFormMode(FormMode.SELECTION);
		h.stroke(85, 225);
		h.view.simplifySelected();
		// touch stays blocked until the simplification, run on its own thread, has finished
		for (int i = 0; i < 400 && h.view.dontDrawPath; i++) {
			h.idle();
		}
		assertTrue(!h.view.dontDrawPath);
		boolean curved = false;
		// A single cubic segment is enough to show the path was simplified; before that, every
		// segment was a line.
		for (PathAction a : ((SVGPath) h.nodes().get(0)).getPath().getAllActions()) {
			curved |= a.getType() == PathAction.PathActionType.CUBIC_TO;
		}
		assertTrue(curved);
		h.view.undo();
		for (PathAction a : ((SVGPath) h.nodes().get(0)).getPath().getAllActions()) {
			assertNotEquals(PathAction.PathActionType.CUBIC_TO, a.getType());
		}
	}

	@Test
	public void pastedCopiesAreOffsetSelectedAndUndoable() throws Exception {
		DrawViewHarness h = twoRectangles();
		h.stroke(150, 150);
		ApplicationClipboard clipboard = new ApplicationClipboard();
		// The harness counts the copy through its event listener.
		clipboard.copySelected(h.view);
		assertEquals(1, h.copies);
		clipboard.pasteSelected(h.view);
		h.view.repaintDrawingStack(true);
		assertEquals(3, h.nodes().size());
		// The copy sits 52 pixels right and down from the original's bounds, 98..202 becoming
		// 150..254, and the paste selects it.
		assertBounds(new RectF(150, 150, 254, 254), h.nodes().get(2));
		assertSame(h.nodes().get(2), layers(h).getSelected().get(0));
		// (250,200) falls within the stroke of the copy's right edge, centred at x=252.
		assertNotEquals(Color.WHITE, h.pixel(h.export(), 250, 200));
		h.view.undo();
		assertEquals(2, h.nodes().size());
		// Undoing the paste removes the copy and leaves the second rectangle where it was.
		assertBounds(new RectF(248, 248, 352, 302), h.nodes().get(1));
	}
}
