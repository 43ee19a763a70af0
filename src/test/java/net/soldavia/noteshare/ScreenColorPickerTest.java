/*
 * Tests the toolbar's pen and fill colour popups. `openStroke` and `openFill` click their toolbar
 * buttons and return the latest popup, and `closePicker` dismisses it. `tapPalette` reaches a
 * swatch by row and position inside `colorsContainer`, and `tap` sends a down and an up at (4,4),
 * then idles. The assertions read the `DrawView` paint, the paint bucket's fill paint, the recent
 * colours stored in preferences, and the stroke or fill of drawn nodes.
 */
package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;

import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.noteshare.quickactions.HsvView;
import net.soldavia.scribmasterlib.DrawingConstants.FormMode;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.tools.widgets.ColorButton;

/**
 * The colour pickers of the toolbar, for the pen and for the fill.
 */
public class ScreenColorPickerTest extends ScreenTestBase {

	View openStroke() {
		click(R.id.toolColor);
		return popup();
	}

	View openFill() {
		click(R.id.fillColor);
		return popup();
	}

	void closePicker() {
		shadowOf(activity.getApplication()).getLatestPopupWindow().dismiss();
		// Idling after the dismiss lets it take effect before the next popup is opened.
		idle();
	}

	/** A finger on the n-th colour of the palette tab. */
	void tapPalette(View picker, int row, int n) {
		ViewGroup rows = (ViewGroup) picker.findViewById(R.id.colorsContainer);
		tap(((ViewGroup) rows.getChildAt(row)).getChildAt(n));
	}

	void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 4, 4);
		touch(v, MotionEvent.ACTION_UP, 4, 4);
		idle();
	}

	@Test
	public void paletteColoursThePenAndTheFill() {
		// Palette row 1, first swatch, sets the pen colour.
		tapPalette(openStroke(), 1, 0);
		assertEquals(0xFFE53935, drawView.getPaint().getColor());
		closePicker();
		View fill = openFill();
		// Opening the fill picker alone already gives the paint bucket a fill paint.
		assertNotNull(drawView.getPaintBucket().getFillPaint());
		tapPalette(fill, 1, 6);
		closePicker();
		// The rectangle tool is chosen so the drawn shape carries both a stroke colour and a fill
		// colour.
		click(R.id.toolButton);
		click(popup().findViewById(R.id.rectangleButton));
		stroke(60, 100, 120, 150, 180, 200);
		assertEquals(0xFFE53935, nodes().get(0).getStrokePaint().getColor());
		assertEquals(0xFF1E88E5, nodes().get(0).getFillPaint().getColor());
	}

	@Test
	public void recentColoursAreKeptInSixSlots() {
		for (int i = 0; i < 8; i++) {
			// Swatches 0 to 7 of row 1 are tapped, each in its own open and close of the picker.
			tapPalette(openStroke(), 1, i);
			closePicker();
		}
		// eight colours, six slots: the newest is shown again, and nothing is stored past them
		assertNull(PrefHandler.getRecentColor(6, activity));
		assertNull(PrefHandler.getRecentColor(7, activity));
		View picker = openStroke();
		ColorButton newest = null;
		// All six recent buttons must be visible. The one holding the colour of the last swatch
		// tapped (index 7) is remembered.
		for (int id : new int[] { R.id.recent1, R.id.recent2, R.id.recent3, R.id.recent4, R.id.recent5, R.id.recent6 }) {
			ColorButton recent = (ColorButton) picker.findViewById(id);
			assertEquals(View.VISIBLE, recent.getVisibility());
			if (recent.getColor() == 0xFF8E24AA) {
				newest = recent;
			}
		}
		// Another swatch is tapped first, so that tapping the recent button afterwards visibly
		// changes the pen back.
		tapPalette(picker, 0, 0);
		tap(newest);
		assertEquals(0xFF8E24AA, drawView.getPaint().getColor());
	}

	@Test
	public void mixerPicksHueOnTheStripAndSaturationAndValueOnTheSquare() {
		View picker = openStroke();
		// The mixer button shows `colorPickerContainer`, with the hue strip and the
		// saturation/value square.
		click(picker.findViewById(R.id.mixerButton));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.colorPickerContainer).getVisibility());
		View hue = picker.findViewById(R.id.viewHue);
		HsvView square = (HsvView) picker.findViewById(R.id.viewSatBri);
		// A measured size is needed, since the touch positions are fractions of it.
		assertTrue(hue.getMeasuredHeight() > 0);
		// two thirds down the strip: hue 120, green
		touch(hue, MotionEvent.ACTION_DOWN, 5, hue.getMeasuredHeight() * 2 / 3f);
		touch(hue, MotionEvent.ACTION_UP, 5, hue.getMeasuredHeight() * 2 / 3f);
		// right edge, top: full saturation and value
		touch(square, MotionEvent.ACTION_DOWN, square.getMeasuredWidth(), 0);
		touch(square, MotionEvent.ACTION_UP, square.getMeasuredWidth(), 0);
		idle();
		float[] hsv = new float[3];
		Color.colorToHSV(drawView.getPaint().getColor(), hsv);
		// Hue is checked to within 1 degree; saturation and value to within 0.01.
		assertEquals(120, hsv[0], 1);
		assertEquals(1, hsv[1], 0.01);
		assertEquals(1, hsv[2], 0.01);
		// half way down the square: half the value
		touch(square, MotionEvent.ACTION_DOWN, square.getMeasuredWidth(), square.getMeasuredHeight() / 2f);
		touch(square, MotionEvent.ACTION_UP, square.getMeasuredWidth(), square.getMeasuredHeight() / 2f);
		Color.colorToHSV(drawView.getPaint().getColor(), hsv);
		assertEquals(0.5, hsv[2], 0.01);
		// A stroke drawn now takes the mixed colour.
		stroke(40, 100, 140, 110, 240, 120);
		assertEquals(drawView.getPaint().getColor(), ((SVGPath) nodes().get(0)).getStrokePaint().getColor());
	}

	@Test
	public void alphaBarsSetThePenAlphaOnBothTabs() {
		View picker = openStroke();
		SeekBar alpha = (SeekBar) picker.findViewById(R.id.alphaBar);
		keys(alpha, -10);
		// The bar's progress maps to alpha by ×2.55. For example, progress 90 gives round(229.5) =
		// 230, and a tolerance of 1 allows for rounding.
		assertEquals(Math.round(alpha.getProgress() * 2.55f), Color.alpha(drawView.getPaint().getColor()), 1);
		assertTrue(Color.alpha(drawView.getPaint().getColor()) < 255);

		click(picker.findViewById(R.id.mixerButton));
		// The mixer tab has its own alpha bar, which must also drive the pen alpha.
		SeekBar alpha2 = (SeekBar) picker.findViewById(R.id.alphaBar2);
		keys(alpha2, -4);
		int expected = Math.round(alpha2.getProgress() * 2.55f);
		assertEquals(expected, Color.alpha(drawView.getPaint().getColor()), 1);
		// a new hue keeps the alpha set on the mixer
		View hue = picker.findViewById(R.id.viewHue);
		// A down event alone on the strip is enough to set a new hue.
		touch(hue, MotionEvent.ACTION_DOWN, 5, hue.getMeasuredHeight() / 2f);
		assertEquals(expected, Color.alpha(drawView.getPaint().getColor()), 1);
	}

	@Test
	public void pipetteTakesTheColourFromTheCanvas() {
		tapPalette(openStroke(), 1, 4);
		closePicker();
		// The wide stroke along y = 200 makes a thick line, so the pipette's sample at x 140 lands
		// on it.
		drawView.getPaint().setStrokeWidth(20);
		stroke(40, 200, 140, 200, 240, 200);
		frame();
		// Changing the pen first means the final assert can pass only through the pipette.
		tapPalette(openStroke(), 0, 0);
		click(popup().findViewById(R.id.pipetteButton));
		assertEquals(FormMode.PIPETTE, drawView.getFormMode());
		// Choosing the pipette closes the popup so the canvas can be touched.
		assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
		stroke(140, 200, 141, 200, 142, 200);
		// The expected colour is the one from swatch 4 of row 1, used to draw the line.
		assertEquals(0xFF2E7D32, drawView.getPaint().getColor());
	}

	@Test
	public void stopFillEndsTheFill() {
		View fill = openFill();
		assertNotNull(drawView.getPaintBucket().getFillPaint());
		// Stop-fill removes the fill paint and closes the popup.
		click(fill.findViewById(R.id.stopFillButton));
		assertNull(drawView.getPaintBucket().getFillPaint());
		assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
		// the pen picker has no stop button
		assertEquals(View.GONE, openStroke().findViewById(R.id.stopFillButton).getVisibility());
	}

	@Test
	public void coloursLetGoWhenTheFingerLifts() {
		View red = ((ViewGroup) ((ViewGroup) openStroke().findViewById(R.id.colorsContainer)).getChildAt(1)).getChildAt(0);
		tap(red);
		assertFalse(red.isPressed());
		touch(red, MotionEvent.ACTION_DOWN, 4, 4);
		// A cancel, not just an up, must also release the pressed state.
		touch(red, MotionEvent.ACTION_CANCEL, 4, 4);
		assertFalse(red.isPressed());
	}

	@Test
	public void backgroundPickerHasNoPipette() {
		click(R.id.backgroundButton);
		// Row 1 of the background dialog opens a colour popup whose pipette does not react to
		// touch.
		clickItem(((MaterialDialog) dialog()).getListView(), 1);
		View pipette = popup().findViewById(R.id.pipetteButton);
		touch(pipette, MotionEvent.ACTION_DOWN, 4, 4);
		assertFalse(pipette.isPressed());
	}
}
