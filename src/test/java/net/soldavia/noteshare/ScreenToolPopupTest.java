/*
 * Tests the tool popup opened by the tool button. Each test opens it through openTools, changes
 * one control, then checks the DrawView's pen settings and, usually, the node that a following
 * stroke adds. pickPen opens the pen list inside the popup and taps a row by its position.
 * lastPath reads the last node of the active layer as a path. The premium pens are tried before
 * and after installPremium from ScreenTestBase.
 */
package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import net.soldavia.scribmasterlib.DrawingConstants.FormMode;
import net.soldavia.scribmasterlib.filter.SmoothFilter;
import net.soldavia.scribmasterlib.filter.SymmetryFilter;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.svglib.tree.SVGEllipse;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGRect;

/**
 * The tool popup of the pen button: pen list, width, forms, smoothing, symmetry, preview reset.
 */
public class ScreenToolPopupTest extends ScreenTestBase {

	View openTools() {
		// click idles the looper, so the popup is showing before popup() asks for the latest one.
		click(R.id.toolButton);
		return popup();
	}

	void pickPen(int position) {
		View tools = openTools();
		click(tools.findViewById(R.id.penButton));
		ListView pens = (ListView) tools.findViewById(R.id.penTypeContainer);
		// The pen list is checked as shown before a row of it is tapped.
		assertEquals(View.VISIBLE, pens.getVisibility());
		// clickItem builds the row through the adapter, so this tap needs no layout.
		clickItem(pens, position);
	}

	SVGPath lastPath() {
		return (SVGPath) nodes().get(nodes().size() - 1);
	}

	@Test
	public void penListGivesWetBrushAndPencilOnlyWithPremium() {
		// Row 4 gives the pressure pen, and a stroke drawn with it keeps that style in its path.
		pickPen(4);
		assertEquals(PenStyle.DRAW_PRESSURE, drawView.getPenStyle());
		stroke(40, 100, 120, 110, 200, 120);
		assertEquals(PenStyle.DRAW_PRESSURE, lastPath().getPath().getPenStyle());

		// Without premium, row 6 opens a dialog and the pen stays DRAW.
		pickPen(6);
		assertTrue(dialog().isShowing());
		assertEquals(PenStyle.DRAW, drawView.getPenStyle());
		// leaving the eraser goes back to the last pen, which the refused brush is not
		click(R.id.eraserButton);
		click(R.id.eraserButton);
		assertEquals(PenStyle.DRAW, drawView.getPenStyle());

		// installPremium registers the premium package with the app's signature, after which row 7
		// is accepted.
		installPremium();
		pickPen(7);
		assertEquals(PenStyle.DRAW_PENCIL, drawView.getPenStyle());
		stroke(40, 200, 120, 210, 200, 220);
		assertEquals(PenStyle.DRAW_PENCIL, lastPath().getPath().getPenStyle());
	}

	@Test
	public void penListTakesASecondTap() {
		View tools = openTools();
		click(tools.findViewById(R.id.penButton));
		ListView pens = (ListView) tools.findViewById(R.id.penTypeContainer);
		clickItem(pens, 1);
		assertEquals(PenStyle.EMBOSS, drawView.getPenStyle());
		click(tools.findViewById(R.id.penButton));
		// This second pick is a real touch on the laid-out third row at x 20 and the middle of its
		// height, so it depends on the list's layout.
		View blur = pens.getChildAt(2);
		float y = blur.getTop() + blur.getHeight() / 2f;
		touch(pens, MotionEvent.ACTION_DOWN, 20, y);
		touch(pens, MotionEvent.ACTION_UP, 20, y);
		// Advancing the main looper clock lets the list run the click it posts after the touch
		// ends.
		passTime(500);
		assertEquals(PenStyle.BLUR, drawView.getPenStyle());
	}

	@Test
	public void widthSliderSetsTheStrokeWidth() {
		View tools = openTools();
		View bar = tools.findViewById(R.id.strokeWidthBar);
		// before is the bar index of the current width. If each key step moves one index and
		// before is 2, three steps give sizes[5].
		int before = ToolPopup.getProgressForSize((int) drawView.getPaint().getStrokeWidth());
		keys(bar, 3);
		int width = ToolPopup.sizes[before + 3];
		assertEquals(width, drawView.getPaint().getStrokeWidth(), 0);
		// The label shows the size number as it is.
		assertEquals(Integer.toString(width), ((TextView) tools.findViewById(R.id.widthValue)).getText().toString());
		stroke(40, 100, 120, 110, 200, 120);
		assertEquals(width, lastPath().getStrokePaint().getStrokeWidth(), 0);
	}

	@Test
	public void formButtonsDrawFreehandLineRectangleAndEllipse() {
		click(openTools().findViewById(R.id.lineButton));
		assertEquals(FormMode.LINE, drawView.getFormMode());
		stroke(40, 80, 100, 120, 160, 100);
		// In line form only the two end points are kept, out of the three points given.
		assertEquals(2, lastPath().getPath().getSize());

		click(openTools().findViewById(R.id.rectangleButton));
		stroke(40, 150, 100, 180, 160, 200);
		// The rectangle is the second drawing, so it is at index 1.
		assertTrue(nodes().get(1) instanceof SVGRect);

		click(openTools().findViewById(R.id.ellipseButton));
		stroke(40, 250, 100, 280, 160, 300);
		assertTrue(nodes().get(2) instanceof SVGEllipse);

		click(openTools().findViewById(R.id.freehandButton));
		assertEquals(FormMode.FREEHAND, drawView.getFormMode());
		stroke(40, 350, 100, 380, 160, 360, 200, 400);
		// Freehand keeps more than two of the four points, and each of the four drawings adds one
		// node.
		assertTrue(lastPath().getPath().getSize() > 2);
		assertEquals(4, nodes().size());
	}

	@Test
	public void smoothingAddsAndRemovesTheSmoothFilter() {
		View tools = openTools();
		click(tools.findViewById(R.id.smoothCheckBox));
		// Smoothing is added as a post-processing filter, and the smoothed stroke below must still
		// add one node.
		assertTrue(drawView.isPostProcessingFilterTypeActive(SmoothFilter.class));
		stroke(40, 100, 60, 130, 80, 100, 100, 130, 120, 100, 140, 130, 160, 100);
		assertEquals(1, nodes().size());
		// the popup opens again with the box as the view has it
		tools = openTools();
		// The reopened popup reads the box state from the view's filters.
		assertTrue(((android.widget.CheckBox) tools.findViewById(R.id.smoothCheckBox)).isChecked());
		click(tools.findViewById(R.id.smoothCheckBox));
		assertFalse(drawView.isPostProcessingFilterTypeActive(SmoothFilter.class));
	}

	@Test
	public void symmetryMakesRectanglesSquare() {
		// The rectangle form is chosen first. The symmetry box is then checked, as shown, in a
		// popup opened again.
		click(openTools().findViewById(R.id.rectangleButton));
		View tools = openTools();
		View symmetry = tools.findViewById(R.id.symmetryCheckBox);
		assertEquals(View.VISIBLE, symmetry.getVisibility());
		click(symmetry);
		assertTrue(drawView.getMovementFilter().get(0) instanceof SymmetryFilter);
		// Unfiltered, this drag from (40, 100) to (160, 140) would span 120 by 40. The symmetry
		// filter makes the rectangle square, within 1 pixel.
		stroke(40, 100, 100, 130, 160, 140);
		SVGRect rect = (SVGRect) nodes().get(0);
		assertEquals(rect.getBounds().width(), rect.getBounds().height(), 1);
	}

	@Test
	public void tappingThePreviewResetsThePen() {
		// Row 8 sets the no-outline pen, one of the settings the preview tap must clear.
		pickPen(8);
		assertTrue(drawView.getConfig().isNoOutline());
		View tools = openTools();
		keys(tools.findViewById(R.id.strokeWidthBar), 5);
		click(tools.findViewById(R.id.ellipseButton));
		click(tools.findViewById(R.id.smoothCheckBox));
		// A tap on the preview resets the form, the filters, the width and the outline in one
		// step, as the following assertions check.
		click(tools.findViewById(R.id.penView));
		assertEquals(FormMode.FREEHAND, drawView.getFormMode());
		assertEquals(0, drawView.getPostProcessingFilter().size());
		assertEquals(net.soldavia.scribmasterlib.primitives.SMPaint.getDefaultPaint(activity).getStrokeWidth(),
				drawView.getPaint().getStrokeWidth(), 0);
		assertFalse(drawView.getConfig().isNoOutline());
		stroke(40, 100, 120, 110, 200, 120);
		assertEquals(drawView.getPaint().getStrokeWidth(), lastPath().getStrokePaint().getStrokeWidth(), 0);
	}

	@Test
	public void thePreviewWithoutAPaintTakesANewSize() {
		PenPreviewView preview = (PenPreviewView) openTools().findViewById(R.id.penView);
		// With a null paint, a layout 20 pixels wider forces a size change. The draw must then
		// cope with no paint and leave it null.
		preview.setPaint(null);
		preview.layout(0, 0, preview.getWidth() + 20, preview.getHeight());
		preview.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888)));
		assertEquals(null, preview.getPaint());
	}
}
