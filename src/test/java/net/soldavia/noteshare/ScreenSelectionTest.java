/*
 * Tests the action mode that a selection opens. Most tests draw a wavy stroke and select it
 * through drawAndSelect, while the text test places a text with the text tool instead. menu then
 * fires one item of the action mode by its id, and the test checks the nodes of the active layer
 * afterwards. menu reads the activity's private actionMode field, so it only works once a
 * selection has started that mode. The rotate and width items open popups that are driven by
 * arrow-key steps through keys from ScreenTestBase.
 */
package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGText;
import net.soldavia.tools.widgets.ColorButton;
import net.soldavia.tools.ImageHelper;

/**
 * The selection's action mode (drawing_context_menu).
 */
public class ScreenSelectionTest extends ScreenTestBase {

	/** A wavy stroke, then the select button and a tap on the stroke. */
	SVGPath drawAndSelect() {
		// Nine points zigzag between y 130 and 170 across x 40 to 200, so the path has both width
		// and height.
		stroke(40, 150, 60, 130, 80, 150, 100, 170, 120, 150, 140, 130, 160, 150, 180, 170, 200, 150);
		click(R.id.selectButton);
		// With the select button on, a one-point stroke at (120, 150) is a tap on the fifth point
		// of the path. The assertion below requires that this selects exactly one node.
		stroke(120, 150);
		assertEquals(1, drawView.getLayerContainer().getSelected().size());
		// The cast holds because the only node on the layer is the freehand path drawn above.
		return (SVGPath) nodes().get(0);
	}

	void menu(int id) {
		// If no action mode is active the field is null, and the next line throws a
		// NullPointerException.
		ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
		// Flags 0 invoke the item as a tap on it would. The following idle runs whatever the item
		// posts.
		mode.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	@Test
	public void deleteRemovesTheSelectionAndUndoBringsItBack() {
		drawAndSelect();
		menu(R.id.delete);
		assertTrue(nodes().isEmpty());
		// Undo must restore the deleted node, so delete goes through the undo history.
		click(R.id.undoButton);
		assertEquals(1, nodes().size());
	}

	@Test
	public void copyAndPasteAddAShiftedCopy() {
		SVGPath path = drawAndSelect();
		menu(R.id.copy);
		menu(R.id.paste);
		assertEquals(2, nodes().size());
		RectF original = path.getBounds();
		RectF copy = nodes().get(1).getBounds();
		assertEquals(original.width(), copy.width(), 1);
		// The paste is shifted right by half the width. For a path about 160 wide with its left
		// edge at 40, the copy starts near 120, within 1 pixel.
		assertEquals(original.left + original.width() / 2, copy.left, 1);
		// The pasted copy, not the original, ends up selected.
		assertTrue(drawView.getLayerContainer().isSelected(nodes().get(1)));
	}

	@Test
	public void manipulateShowsThePointsToDrag() {
		drawAndSelect();
		assertFalse(drawView.getSelectionComponent().isShowManipulationPoints());
		menu(R.id.manipulate);
		assertTrue(drawView.getSelectionComponent().isShowManipulationPoints());
	}

	@Test
	public void simplifySmoothsTheSelectedPath() {
		SVGPath path = drawAndSelect();
		// The action list is captured as a string so that the comparison below only needs simplify
		// to change some action.
		String before = path.getPath().getAllActions().toString();
		menu(R.id.simplify);
		assertNotEquals(before, ((SVGPath) nodes().get(0)).getPath().getAllActions().toString());
	}

	@Test
	public void rotatePopupTurnsTheSelection() {
		SVGPath path = drawAndSelect();
		RectF before = path.getBounds();
		menu(R.id.rotate);
		View rotate = popup();
		// four steps of 22.5 degrees: a quarter turn
		keys(rotate.findViewById(R.id.rotateBar), 4);
		RectF after = nodes().get(0).getBounds();
		// A quarter turn swaps the extents of the bounds, within 2 pixels.
		assertEquals(before.width(), after.height(), 2);
		assertEquals(before.height(), after.width(), 2);
		assertEquals("90.0°", ((android.widget.TextView) rotate.findViewById(R.id.degreeText)).getText().toString());
	}

	@Test
	public void widthPopupSetsTheStrokeWidth() {
		drawAndSelect();
		menu(R.id.width);
		// the bar under the interval labels
		View bar = ((ViewGroup) popup().findViewById(R.id.widthBar)).getChildAt(1);
		// The test expects 13 right steps to reach the last entry of ToolPopup.sizes. That size in
		// dp, converted to pixels, is the width the path must get.
		keys(bar, 13);
		int max = ToolPopup.sizes[ToolPopup.sizes.length - 1];
		assertEquals(ImageHelper.getPixelsForDP(activity, max), ((SVGPath) nodes().get(0)).getStrokePaint().getStrokeWidth(), 0.5);
	}

	@Test
	public void colourGivesTheSelectionThePenColour() {
		drawAndSelect();
		// The fourth child of the colour bar is used as the pen colour.
		ColorButton red = (ColorButton) ((ViewGroup) activity.findViewById(R.id.colorhud)).getChildAt(3);
		// A down and up at (4, 4) inside the button reach it through its touch handling rather
		// than performClick.
		touch(red, MotionEvent.ACTION_DOWN, 4, 4);
		touch(red, MotionEvent.ACTION_UP, 4, 4);
		idle();
		menu(R.id.color);
		assertEquals(0xFFE53935, nodes().get(0).getStrokePaint().getColor());
	}

	@Test
	public void changeTextEditsTheSelectedText() {
		click(R.id.textButton);
		// Down and up at the same point place a text there and open the input dialog.
		stroke(100, 150, 100, 150);
		MaterialDialog dialog = (MaterialDialog) dialog();
		dialog.getInputEditText().setText("Hello");
		click(dialog.getActionButton(DialogAction.POSITIVE));
		SVGText text = (SVGText) nodes().get(0);
		assertTrue(drawView.getLayerContainer().isSelected(text));
		menu(R.id.changeText);
		dialog = (MaterialDialog) dialog();
		// The change-text dialog opens prefilled with the node's current text.
		assertEquals("Hello", dialog.getInputEditText().getText().toString());
		dialog.getInputEditText().setText("World");
		click(dialog.getActionButton(DialogAction.POSITIVE));
		assertEquals("World", ((SVGText) nodes().get(0)).getText());
		// The text is edited in place: no second node is added.
		assertEquals(1, nodes().size());
	}
}
