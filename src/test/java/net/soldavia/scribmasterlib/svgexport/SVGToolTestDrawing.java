/*
 * Builds a sized DrawView inside a Robolectric activity and fills it with a sample drawing. The
 * load, save and export tests use both. Jobs that add bitmaps or load files run on a separate
 * thread, and afterwards the main looper is idled so that work posted back to the main thread has
 * run before the test goes on. The listener turns any reported exception or error into a test
 * failure.
 */
package net.soldavia.scribmasterlib.svgexport;

import android.app.Activity;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.commands.AddCommand;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGEllipse;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGRect;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Builds a sized DrawView and a drawing for the load, save and export tests.
 */
public class SVGToolTestDrawing {

	public static DrawView createDrawView(int width, int height) {
		// setup() takes the activity through its lifecycle so its context and package manager are
		// ready.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric lists no system features unless one is set (Hardware.autodetect reads them).
		FeatureInfo touch = new FeatureInfo();
		touch.name = "android.hardware.touchscreen";
		Shadows.shadowOf(activity.getPackageManager()).addSystemAvailableFeature(touch);
		DrawView drawView = new DrawView(activity);
		drawView.setSpecialEventListener(new Listener());
		// Then idles the looper so the view has handled the size before tests draw on it.
		drawView.setTestSize(width, height);
		idle();
		return drawView;
	}

	/**
	 * Runs a job as the app does, off the main thread (the bitmap cache refuses the main thread),
	 * then runs what it posted to the main thread.
	 */
	public static void inBackground(final Job job) throws Exception {
		// The thread cannot throw into the caller, so it stores what it caught here.
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Throwable e) {
					failure[0] = e;
				}
			}
		});
		thread.start();
		// Joins first, then idles, so the job and anything it posted to the main thread have both
		// finished before a stored failure is rethrown wrapped.
		thread.join();
		idle();
		if (failure[0] != null) {
			throw new Exception(failure[0]);
		}
	}

	public interface Job {
		void run() throws Exception;
	}

	public static void idle() {
		// Runs every task queued on the main looper so far.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	public static SMPaint paint(int color, float width, PenStyle pen) {
		SMPaint paint = new SMPaint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setPenStyle(pen);
		return paint;
	}

	/**
	 * xyp holds triples of x, y and pressure. The first point becomes a move-to and the rest
	 * line-tos, and each point's pressure goes on the action just added; a length that is not a
	 * multiple of 3 runs past the array.
	 */
	public static SVGPath stroke(PenStyle pen, int color, float width, float... xyp) {
		SVGPath node = new SVGPath();
		SMPath path = new SMPath(pen);
		for (int i = 0; i < xyp.length; i += 3) {
			if (i == 0) {
				path.moveTo(xyp[i], xyp[i + 1]);
			} else {
				path.lineTo(xyp[i], xyp[i + 1]);
			}
			path.getActions().getLast().pressure = xyp[i + 2];
		}
		node.setPath(path);
		node.setStrokePaint(paint(color, width, pen));
		return node;
	}

	public static void add(DrawView drawView, Node node) {
		// Adds through an AddCommand on the layer container, the same path as a drawing action.
		drawView.getLayerContainer().addAndExecuteCommand(new AddCommand(node));
	}

	/**
	 * Two pages; page 1 has two layers (a pen stroke, a pressure stroke, a rectangle and a filled
	 * ellipse; a text and an image), page 2 one line. The second page is active.
	 */
	public static void draw(final DrawView drawView) throws Exception {
		add(drawView, stroke(PenStyle.DRAW, Color.RED, 6, 20, 20, 0, 200, 20, 0, 200, 120, 0));
		add(drawView, stroke(PenStyle.DRAW_PRESSURE, 0x800000FF, 8, 20, 200, 0.2f, 100, 220, 0.6f, 200, 260, 1f));
		SVGRect rect = new SVGRect("");
		rect.setAbsoluteRect(300, 40, 400, 100);
		rect.setStrokePaint(paint(Color.GREEN, 3, PenStyle.DRAW));
		add(drawView, rect);
		SVGEllipse ellipse = new SVGEllipse("");
		ellipse.setEllipse(new RectF(300, 150, 420, 210));
		ellipse.setStrokePaint(paint(Color.BLACK, 2, PenStyle.DRAW));
		SMPaint fill = SMPaint.getDefaultFillPaint();
		fill.setColor(Color.YELLOW);
		ellipse.setFillPaint(fill);
		add(drawView, ellipse);
		// The text and image go on a new layer named "second".
		drawView.getPageContainer().createAndActivateLayer("second");
		drawView.placeText("Hello\nWorld", 20, 50, 400);
		final Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.MAGENTA);
		// The bitmap is added off the main thread.
		inBackground(new Job() {
			public void run() {
				drawView.addBitmap(bitmap);
			}
		});
		// Opens a new page and leaves it active, which is why a save records page 1 as the start
		// page.
		drawView.getPageContainer().createAndActivatePage();
		add(drawView, stroke(PenStyle.DRAW, Color.BLUE, 4, 10, 300, 0, 500, 400, 0));
		idle();
	}

	static class Listener implements SpecialEventListener {
		public void onNewColor(int color) {}
		public void onFingersUp() {}
		public void onObjectsSelected() {}
		public void onObjectAddedToDrawing() {}
		public void redrawAll() {}
		public void switchToSelectionMode(boolean stopIfNoObjectsSelected) {}
		/**
		 * Reported exceptions and errors fail the test instead of being swallowed.
		 */
		public void onException(Throwable ex) { throw new AssertionError(ex); }
		public void onGenericError(Throwable msg) { throw new AssertionError(msg); }
		public void onShowWaiting() {}
		public void onCancelWaiting() {}
		public void onStartDragOrZoom() {}
		public void onStopDragOrZoom() {}
		public void onPenDetected() {}
		public void onOutOfMemory() {}
		/**
		 * Rethrows the error so the test fails.
		 */
		public void onOutOfMemory(OutOfMemoryError ex) { throw ex; }
		public void onPlaceText(float x, float y) {}
		public void onDocumentTitleChanged() {}
		public void onZoom(float value) {}
		public void onCopy() {}
		public void onPaste() {}
	}
}
