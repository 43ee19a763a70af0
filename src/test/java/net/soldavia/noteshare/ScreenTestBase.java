package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import net.soldavia.noteshare.helper.PremiumVersionChecker;
import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.DrawViewHarness;
import net.soldavia.scribmasterlib.svglib.tree.Node;

/**
 * The drawing screen started as the launcher starts it, with a user's means: clicks on its views,
 * finger strokes on the canvas, choices in its popups and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScreenTestBase {

	protected NoteShareActivity activity;
	protected DrawView drawView;
	long time = 1000000;

	@Before
	public void startScreen() {
		activity = Robolectric.buildActivity(NoteShareActivity.class).setup().get();
		drawView = activity.drawView;
		idle();
	}

	@After
	public void forgetPremium() {
		// the checker keeps a found premium version for the process
		ReflectionHelpers.setStaticField(PremiumVersionChecker.class, "proVersionFound", false);
	}

	/** Runs what the screen posted, until its repaint threads have posted nothing for a while. */
	protected void idle() {
		int quiet = 0;
		for (int i = 0; i < 100 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the screen's clock run on, e.g. for its animations. */
	protected void passTime(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		idle();
	}

	protected void click(int id) {
		click(activity.findViewById(id));
	}

	protected void click(View v) {
		v.performClick();
		idle();
	}

	/** The content of the popup shown last. */
	protected View popup() {
		PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
		return window.getContentView();
	}

	/** A tap on a row of a list. */
	protected void clickItem(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Moves a bar as the arrow keys do, steps times (negative: to the left). */
	protected void keys(View bar, int steps) {
		int code = steps > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		for (int i = 0; i < Math.abs(steps); i++) {
			bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			bar.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		idle();
	}

	/** A finger drags the thumb of a laid-out bar from fromX to toX, then lifts. */
	protected void drag(View bar, float fromX, float toX) {
		float y = bar.getHeight() / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, fromX, y);
		touch(bar, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(bar, MotionEvent.ACTION_MOVE, toX, y);
		touch(bar, MotionEvent.ACTION_UP, toX, y);
		idle();
	}

	protected void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 1f, 1f, 0, 1f, 1f, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Two fingers on the canvas, at (x0, y0) and (x1, y1). */
	protected void touch2(int action, float x0, float y0, float x1, float y1) {
		MotionEvent e = DrawViewHarness.twoFingers(time, action, x0, y0, x1, y1);
		drawView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One finger on the canvas: down at the first point, through the others, up at the last. */
	protected void stroke(float... xy) {
		time += 1000;
		touch(drawView, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			time += 20;
			touch(drawView, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		time += 20;
		touch(drawView, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		idle();
	}

	/** The nodes of the active layer. */
	protected List<Node> nodes() {
		return new ArrayList<Node>(drawView.getLayerContainer().getDrawableObjectsContainer().getChildren());
	}

	/** Installs the premium package, signed like the app, as the store would. */
	protected void installPremium() {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		Signature signature = new Signature("0123456789abcdef");
		pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { signature };
		PackageInfo premium = new PackageInfo();
		premium.packageName = PremiumVersionChecker.PREMIUM_PACKAGE;
		premium.signatures = new Signature[] { signature };
		pm.installPackage(premium);
	}

	/** One frame of the whole screen, as the display draws it. */
	protected Bitmap frame() {
		View decor = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		return b;
	}

	/** The whole screen as drawn, kept as target/NAME.png to look at. */
	protected Bitmap screen(String name) throws Exception {
		Bitmap b = frame();
		writePng(b, new File("target", name + ".png"));
		return b;
	}

	static void writePng(Bitmap b, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Answers the image pick that the screen started last with a solid PNG of the given size. */
	protected ShadowActivity.IntentForResult answerPick(String name, int width, int height, int color) throws Exception {
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File image = new File(activity.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		writePng(bitmap, image);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		return pick;
	}
}
