package net.soldavia.scribmasterlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import net.soldavia.scribmasterlib.svglib.tree.Node;

/**
 * A DrawView laid out at 400x400 in an activity, with a listener that records what the view
 * reports, and finger input as MotionEvents.
 */
public class DrawViewHarness implements SpecialEventListener {

	public static final int SIZE = 400;

	public final Activity activity;
	public final DrawView view;
	public final List<Integer> colors = new ArrayList<Integer>();
	public final List<float[]> textPlaces = new ArrayList<float[]>();
	public int selectionModeSwitches = 0;
	public int objectsSelected = 0;
	public int copies = 0;
	/** The zoom that the view last reported. */
	public float zoom = 1;
	long time = 1000000;

	public DrawViewHarness() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new DrawView(activity);
		view.setSpecialEventListener(this);
		view.getConfig().setEraseObjects(true);
		view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, SIZE, SIZE);
		idle();
	}

	/** Runs what the view posted to the main thread, waiting for its repaint threads. */
	public void idle() {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public boolean touch(int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 1f, 1f, 0, 1f, 1f, 0, 0);
		boolean r = view.onTouchEvent(e);
		e.recycle();
		return r;
	}

	/** A two-finger event at (x0, y0) and (x1, y1); the caller recycles it. */
	public static MotionEvent twoFingers(long time, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xy = { x0, y0, x1, y1 };
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		return MotionEvent.obtain(time, time, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	/** Two fingers, at (x0, y0) and (x1, y1). */
	public boolean touch2(int action, float x0, float y0, float x1, float y1) {
		MotionEvent e = twoFingers(time, action, x0, y0, x1, y1);
		boolean r = view.onTouchEvent(e);
		e.recycle();
		return r;
	}

	/** Two fingers put down at the first pair of points and moved halfway, then to the second, then lifted. */
	public void pinch(float x0, float y0, float x1, float y1, float toX0, float toY0, float toX1, float toY1) {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		time += 10;
		touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, x1, y1);
		time += 20;
		touch2(MotionEvent.ACTION_MOVE, (x0 + toX0) / 2, (y0 + toY0) / 2, (x1 + toX1) / 2, (y1 + toY1) / 2);
		time += 20;
		touch2(MotionEvent.ACTION_MOVE, toX0, toY0, toX1, toY1);
		time += 20;
		touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toX0, toY0, toX1, toY1);
		time += 10;
		touch(MotionEvent.ACTION_UP, toX0, toY0);
		idle();
	}

	/** One finger down at the first point, moving through the others, lifted at the last. */
	public void stroke(float... xy) {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			time += 20;
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		time += 20;
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		idle();
	}

	/** The full repaint that repaintDrawingStack(boolean) posts, run now. */
	public void repaint() {
		view.repaintDrawingStack();
	}

	public List<Node> nodes() {
		return new ArrayList<Node>(view.getLayerContainer().getDrawableObjectsContainer().getChildren());
	}

	/** The drawing as the engine exports it, at the view's size, fitted by exportMatrix. */
	public Bitmap export() throws Exception {
		Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		exportMatrix = view.exportDrawing(b, false, false);
		return b;
	}

	public Matrix exportMatrix;

	/** The exported pixel at a point of the drawing. */
	public int pixel(Bitmap export, float x, float y) {
		float[] p = { x, y };
		exportMatrix.mapPoints(p);
		return export.getPixel(Math.round(p[0]), Math.round(p[1]));
	}

	/** One frame as the screen shows it. */
	public Bitmap frame() {
		Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	@Override public void onNewColor(int color) { colors.add(color); }
	@Override public void onFingersUp() { }
	// as the app's listener: selecting switches to selection mode
	@Override public void onObjectsSelected() {
		objectsSelected++;
		view.setFormMode(DrawingConstants.FormMode.SELECTION);
	}
	@Override public void onObjectAddedToDrawing() { }
	@Override public void redrawAll() { }
	@Override public void switchToSelectionMode(boolean showPoints) {
		selectionModeSwitches++;
		view.setFormMode(DrawingConstants.FormMode.SELECTION);
		view.setShowManipulationPoints(showPoints);
	}
	@Override public void onException(Throwable ex) { throw new AssertionError(ex); }
	@Override public void onGenericError(Throwable msg) { throw new AssertionError(msg); }
	@Override public void onShowWaiting() { }
	@Override public void onCancelWaiting() { }
	@Override public void onStartDragOrZoom() { }
	@Override public void onStopDragOrZoom() { }
	@Override public void onPenDetected() { }
	@Override public void onOutOfMemory() { throw new AssertionError("out of memory"); }
	@Override public void onOutOfMemory(OutOfMemoryError ex) { throw new AssertionError(ex); }
	@Override public void onPlaceText(float x, float y) { textPlaces.add(new float[] { x, y }); }
	@Override public void onDocumentTitleChanged() { }
	@Override public void onZoom(float value) { zoom = value; }
	@Override public void onCopy() { copies++; }
	@Override public void onPaste() { }
}
