/*
 * Tests the undo and redo buttons, the fullscreen toggle with its standalone buttons, and pinch
 * zoom with its reset button, all through ScreenTestBase's touch and click helpers. Pinches are
 * built by hand: the first finger goes down with touch, the second with touch2 with pointer index
 * 1 in the action, then the fingers move and lift in reverse order. passTime advances the main
 * looper clock so that posted fades have run before visibility is checked. One test also checks
 * that a failed image-layer load leaves the redo history intact.
 */
package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Undo and redo, the fullscreen toggle and zooming.
 */
public class ScreenUndoZoomTest extends ScreenTestBase {

	@Test
	public void undoAndRedoButtons() {
		stroke(40, 100, 140, 110, 240, 120);
		stroke(40, 200, 140, 210, 240, 220);
		click(R.id.undoButton);
		assertEquals(1, nodes().size());
		// Undo removes the later stroke. The one left runs through y 100, 110 and 120, so its
		// centre is near 110.
		assertEquals(110, nodes().get(0).getBounds().centerY(), 2);
		click(R.id.undoButton);
		assertTrue(nodes().isEmpty());
		click(R.id.redoButton);
		// Two redos restore both strokes, in the order they were undone.
		click(R.id.redoButton);
		assertEquals(2, nodes().size());
	}

	@Test
	public void fullscreenHidesTheHudAndShowsTheStandaloneButtons() {
		stroke(40, 100, 140, 110, 240, 120);
		click(R.id.fullscreenButton);
		// A second of looper time lets the hide animations finish before visibility is read.
		passTime(1000);
		assertEquals(View.GONE, activity.findViewById(R.id.hud).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreenButtonStandalone).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.undoStandaloneIcon).getVisibility());
		// In fullscreen, undo is reached through the standalone icon.
		click(R.id.undoStandaloneIcon);
		assertTrue(nodes().isEmpty());
		click(R.id.fullscreenButtonStandalone);
		passTime(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hud).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.undoStandaloneIcon).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fullscreenButtonStandalone).getVisibility());
	}

	@Test
	public void theStandaloneFullscreenButtonShowsOnTheWhiteCanvas() {
		click(R.id.fullscreenButton);
		passTime(1000);
		View button = activity.findViewById(R.id.fullscreenButtonStandalone);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		Bitmap screen = frame();
		int shown = 0;
		// Every pixel of the button's rectangle in the window is checked. More than a quarter must
		// differ from white: a 48 by 48 button needs over 576 such pixels.
		for (int x = at[0]; x < at[0] + button.getWidth(); x++) {
			for (int y = at[1]; y < at[1] + button.getHeight(); y++) {
				shown += screen.getPixel(x, y) == Color.WHITE ? 0 : 1;
			}
		}
		assertTrue(shown > button.getWidth() * button.getHeight() / 4);
	}

	@Test
	public void pinchZoomsAndTheResetButtonUndoesIt() throws Exception {
		stroke(100, 200, 160, 200, 220, 200);
		// One shifted by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so the
		// pointer down and up below refer to the second finger.
		int second = 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		time += 1000;
		touch(drawView, android.view.MotionEvent.ACTION_DOWN, 110, 200);
		touch2(android.view.MotionEvent.ACTION_POINTER_DOWN | second, 110, 200, 210, 200);
		// The finger spacing grows from 100 to 200, which the assertions below read as a zoom
		// factor of about 2.
		touch2(android.view.MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
		idle();
		// while the fingers are down the zoom and the reset button show
		View reset = activity.findViewById(R.id.resetZoomButton);
		assertEquals(View.VISIBLE, reset.getVisibility());
		assertTrue(((android.widget.TextView) activity.findViewById(R.id.infotext)).getText().toString().contains("200"));
		touch2(android.view.MotionEvent.ACTION_POINTER_UP | second, 60, 200, 260, 200);
		touch(drawView, android.view.MotionEvent.ACTION_UP, 60, 200);
		idle();
		assertEquals(2, drawView.getZoomFactor(), 0.05);
		// The pinch adds no node to the drawing.
		assertEquals(1, nodes().size());
		// The zoomed screen is kept as target/zoomed.png.
		screen("zoomed");
		// the button fades out after the fingers lift (at once here, where animations take no time)
		click(reset);
		assertEquals(1, drawView.getZoomFactor(), 0.001);
	}

	@Test
	public void aPickedFileThatCannotBeReadKeepsTheRedo() throws Exception {
		stroke(40, 100, 140, 110, 240, 120);
		stroke(40, 200, 140, 210, 240, 220);
		// One undo leaves one step to redo.
		click(R.id.undoButton);
		click(R.id.layerButton);
		click(dialog().findViewById(R.id.imageLayerButton));
		// A PNG is answered under an .svg name. The test expects this file to fail loading and
		// show the error toast.
		answerPick("broken.svg", 20, 20, Color.RED);
		// Loading runs off the main thread, so idling repeats, up to 100 rounds, until a toast
		// appears.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
			idle();
		}
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		// The failed load must not clear the redo step: redo still brings back the second stroke.
		click(R.id.redoButton);
		assertEquals(2, nodes().size());
	}

	@Test
	public void aNewPinchWhileTheZoomFadesKeepsItShown() {
		int second = 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The first round lifts both fingers. The second starts a new pinch and keeps its fingers
		// down.
		for (int i = 0; i < 2; i++) {
			// the second pinch starts before the fade of the first has run (it takes no time here)
			time += 1000;
			touch(drawView, android.view.MotionEvent.ACTION_DOWN, 110, 200);
			touch2(android.view.MotionEvent.ACTION_POINTER_DOWN | second, 110, 200, 210, 200);
			touch2(android.view.MotionEvent.ACTION_MOVE, 90, 200, 230, 200);
			if (i == 0) {
				touch2(android.view.MotionEvent.ACTION_POINTER_UP | second, 90, 200, 230, 200);
				touch(drawView, android.view.MotionEvent.ACTION_UP, 90, 200);
			}
		}
		passTime(1500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.resetZoomButton).getVisibility());
		// the overview's own fade behaves the same
		activity.zoomView.fadeOut();
		activity.zoomView.fadeIn();
		passTime(1500);
		assertEquals(View.VISIBLE, activity.zoomView.getVisibility());
	}
}
