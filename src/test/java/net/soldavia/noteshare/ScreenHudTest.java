/*
 * Tests the HUD buttons that switch the `DrawView` between pen style and form modes (eraser,
 * object eraser, text, select, fill), and the `colorhud` buttons beside the canvas. Each test
 * toggles a mode, draws with `stroke`, and checks the nodes, the selection or pixels of a screen
 * capture. Capture rows are shifted by `toolbarBottom()`, the canvas's top in the window. A second
 * tap on a mode button returns to drawing.
 */
package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import net.soldavia.scribmasterlib.DrawingConstants.FormMode;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGText;
import net.soldavia.tools.widgets.ColorButton;

/**
 * The mode buttons of the HUD and the colour buttons beside the canvas.
 */
public class ScreenHudTest extends ScreenTestBase {

	@Test
	public void eraserErasesAndASecondTapGivesThePenBack() throws Exception {
		// The width is kept to prove that leaving the eraser restores it.
		float width = drawView.getPaint().getStrokeWidth();
		stroke(40, 200, 140, 200, 240, 200);
		click(R.id.eraserButton);
		assertEquals(PenStyle.ERASE, drawView.getPenStyle());
		// The vertical erase stroke crosses the line at (140,200). It is stored as the second
		// node, with the ERASE pen style.
		stroke(140, 150, 140, 200, 140, 250);
		assertEquals(PenStyle.ERASE, ((SVGPath) nodes().get(1)).getPath().getPenStyle());
		Bitmap screen = screen("hud-eraser");
		// The crossing point is white, while the line at x 200 remains.
		assertEquals(Color.WHITE, screen.getPixel(140, 200 + toolbarBottom()));
		assertTrue(Color.WHITE != screen.getPixel(200, 200 + toolbarBottom()));
		click(R.id.eraserButton);
		assertEquals(PenStyle.DRAW, drawView.getPenStyle());
		assertEquals(width, drawView.getPaint().getStrokeWidth(), 0);
	}

	@Test
	public void objectEraserRemovesTheTouchedStroke() {
		stroke(40, 100, 140, 100, 240, 100);
		stroke(40, 250, 140, 250, 240, 250);
		click(R.id.objEraserButton);
		assertEquals(FormMode.OBJECT_ERASER, drawView.getFormMode());
		// The vertical stroke from y 60 to 140 touches only the line at y 100. The one left is the
		// line at y 250.
		stroke(140, 60, 140, 80, 140, 100, 140, 120, 140, 140);
		assertEquals(1, nodes().size());
		assertEquals(250, nodes().get(0).getBounds().centerY(), 2);
		click(R.id.objEraserButton);
		assertEquals(FormMode.FREEHAND, drawView.getFormMode());
	}

	@Test
	public void textToolAsksForTheTextAndPlacesItWhereTapped() {
		click(R.id.textButton);
		assertEquals(FormMode.TEXT, drawView.getFormMode());
		// A stroke with a single point acts as a tap at (100,150).
		stroke(100, 150, 100, 150);
		MaterialDialog dialog = (MaterialDialog) dialog();
		assertTrue(dialog.isShowing());
		dialog.getInputEditText().setText("Hello");
		click(dialog.getActionButton(DialogAction.POSITIVE));
		SVGText text = (SVGText) nodes().get(0);
		assertEquals("Hello", text.getText());
		assertEquals(100, text.getX(), 1);
		assertEquals(150, text.getY(), 1);
		assertEquals(FormMode.SELECTION, drawView.getFormMode());
	}

	@Test
	public void selectButtonSelectsWithARectangle() {
		stroke(60, 100, 120, 110, 180, 120);
		stroke(60, 300, 120, 310, 180, 320);
		click(R.id.selectButton);
		assertEquals(FormMode.SELECTION, drawView.getFormMode());
		// The activity's `actionMode` field is read by reflection, to show that selection started
		// an action mode.
		assertNotNull(ReflectionHelpers.getField(activity, "actionMode"));
		// The drag from (40,80) to (200,140) covers the first stroke (y 100–120) but not the
		// second (y 300–320).
		stroke(40, 80, 120, 120, 200, 140);
		assertEquals(1, drawView.getLayerContainer().getSelected().size());
		assertTrue(drawView.getLayerContainer().isSelected(nodes().get(0)));
		click(R.id.selectButton);
		assertEquals(FormMode.FREEHAND, drawView.getFormMode());
		assertTrue(drawView.getLayerContainer().getSelected().isEmpty());
	}

	@Test
	public void fillButtonFillsTheTappedArea() throws Exception {
		click(R.id.toolButton);
		click(popup().findViewById(R.id.rectangleButton));
		stroke(60, 100, 120, 150, 180, 200);
		// `colorhud` child 3 sets the colour the fill will use.
		tapColor(3);
		click(R.id.fillButton);
		assertEquals(FormMode.FILL, drawView.getFormMode());
		stroke(120, 150);
		((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(drawView, "fillTask")).get();
		idle();
		assertEquals(2, nodes().size());
		Bitmap screen = screen("hud-fill");
		assertEquals(0xFFE53935, screen.getPixel(120, 150 + toolbarBottom()));
		// Y 250 lies below the rectangle (y 100–200), so it stays white.
		assertEquals(Color.WHITE, screen.getPixel(120, 250 + toolbarBottom()));
	}

	@Test
	public void colourButtonsColourThePen() {
		tapColor(7);
		assertEquals(0xFF1E88E5, drawView.getPaint().getColor());
		stroke(40, 100, 140, 110, 240, 120);
		assertEquals(0xFF1E88E5, ((SVGPath) nodes().get(0)).getStrokePaint().getColor());
	}

	/** A finger on the n-th colour button beside the canvas. */
	void tapColor(int n) {
		ColorButton button = (ColorButton) ((ViewGroup) activity.findViewById(R.id.colorhud)).getChildAt(n);
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		idle();
	}

	/** Where the canvas starts on the screen PNG. */
	int toolbarBottom() {
		int[] at = new int[2];
		drawView.getLocationInWindow(at);
		return at[1];
	}
}
