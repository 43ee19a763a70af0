/*
 * Tests the HUD's background list dialog. `choose` opens it and clicks a row by index: 0 is a
 * gallery image, 1 a colour, 2 none, 3 templates, 4 ruled and 5 graph paper. Results are checked
 * on the `DrawView` (background colour, page type, nodes, layers) and on screen captures. Capture
 * pixels are read by `canvasPixel`, which shifts canvas coordinates by the view's position in the
 * window. The wait helpers poll `idle()` up to 200 times and then idle once more.
 */
package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;

/**
 * The background dialog of the HUD.
 */
public class ScreenBackgroundTest extends ScreenTestBase {

	void choose(int which) {
		click(R.id.backgroundButton);
		MaterialDialog dialog = (MaterialDialog) dialog();
		clickItem(dialog.getListView(), which);
	}

	/**
	 * Canvas coordinates become window coordinates. With the view at window offset (0, 56), for
	 * example, canvas point (160, 235) reads frame pixel (160, 291).
	 */
	int canvasPixel(Bitmap frame, float x, float y) {
		int[] at = new int[2];
		drawView.getLocationInWindow(at);
		return frame.getPixel((int) x + at[0], (int) y + at[1]);
	}

	void waitForDrawing() {
		// The loop stops early once the drawing has content. The final `idle()` still runs, so
		// trailing work finishes even when no wait was needed.
		for (int i = 0; i < 200 && drawView.getLayerContainer().isImageEmpty(); i++) {
			idle();
		}
		idle();
	}

	void waitForNodes(int count) {
		for (int i = 0; i < 200 && nodes().size() < count; i++) {
			idle();
		}
		idle();
	}

	@Test
	public void imageFromTheGallery() throws Exception {
		// Reading the picked image needs read-storage permission.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		choose(0);
		// The row starts a pick request whose code must match the one checked here; `answerPick`
		// replies with an 80×80 image in one colour.
		assertEquals(1535, answerPick("gallery.png", 80, 80, Color.BLUE).requestCode);
		waitForNodes(1);
		assertTrue(nodes().get(0) instanceof SVGImage);
		assertEquals(Color.BLUE, canvasPixel(screen("background-image"), 160, 235));
	}

	@Test
	public void colourAndNone() {
		choose(1);
		ViewGroup rows = (ViewGroup) popup().findViewById(R.id.colorsContainer);
		// The swatch is child 2 of palette row 1 in `colorsContainer`. A down and an up at (4,4)
		// land inside it.
		View yellow = ((ViewGroup) rows.getChildAt(1)).getChildAt(2);
		touch(yellow, MotionEvent.ACTION_DOWN, 4, 4);
		touch(yellow, MotionEvent.ACTION_UP, 4, 4);
		idle();
		assertEquals(0xFFFDD835, drawView.getCanvasBackgroundColor());
		assertEquals(0xFFFDD835, canvasPixel(frame(), 160, 300));

		// "None" clears both the colour and the page pattern, so the canvas shows white again.
		choose(2);
		assertEquals(Color.TRANSPARENT, drawView.getCanvasBackgroundColor());
		assertEquals(PageParameter.PageType.NONE, drawView.getPageParameter().getPageType());
		assertEquals(Color.WHITE, canvasPixel(frame(), 160, 300));
	}

	@Test
	public void ruledAndGraphPaper() throws Exception {
		choose(4);
		assertEquals(PageParameter.PageType.RULED, drawView.getPageParameter().getPageType());
		assertTrue(drawView.getPageParameter().isExportPageDeco());
		Bitmap ruled = screen("background-ruled");
		choose(5);
		assertEquals(PageParameter.PageType.GRAPH, drawView.getPageParameter().getPageType());
		Bitmap graph = screen("background-graph");
		// ruled paper has lines across only, graph paper also down
		assertTrue(hasLine(ruled, true));
		assertFalse(hasLine(ruled, false));
		assertTrue(hasLine(graph, false));
	}

	/** Whether some row (across) or column (down) of the canvas middle is drawn in one colour, not white. */
	boolean hasLine(Bitmap frame, boolean across) {
		// Scans canvas rows (or columns) 60 to 259. A row counts as a line when its pixel at 100
		// is not white and every pixel from 100 to 199 equals it. For example, with `across` and i
		// = 80, pixels (100..199, 80) must all match pixel (100, 80).
		for (int i = 60; i < 260; i++) {
			int first = across ? canvasPixel(frame, 100, i) : canvasPixel(frame, i, 100);
			if (first == Color.WHITE) {
				continue;
			}
			boolean line = true;
			for (int j = 100; j < 200; j++) {
				line &= (across ? canvasPixel(frame, j, i) : canvasPixel(frame, i, j)) == first;
			}
			if (line) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void templatesThreeToFiveNeedPremium() throws Exception {
		choose(3);
		AlertDialog templates = ShadowAlertDialog.getLatestAlertDialog();
		// Without premium, template 3 opens a further `MaterialDialog` and adds nothing to the
		// drawing.
		shadowOf(templates).clickOnItem(3);
		idle();
		assertTrue(dialog().isShowing());
		assertTrue(dialog() instanceof MaterialDialog);
		assertTrue(nodes().isEmpty());

		choose(3);
		// Template 1 is available without premium and fills the drawing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForDrawing();
		assertFalse(drawView.getLayerContainer().isImageEmpty());
		screen("background-frame");

		// with premium the template's layers are added to the drawing
		installPremium();
		int layers = drawView.getLayerContainer().size();
		choose(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// Polls until the layer count grows beyond the count recorded before the pick, at most 200
		// rounds.
		for (int i = 0; i < 200 && drawView.getLayerContainer().size() == layers; i++) {
			idle();
		}
		assertTrue(drawView.getLayerContainer().size() > layers);
		screen("background-template");
	}
}
