package net.soldavia.noteshare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomMenuButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import net.soldavia.noteshare.helper.PremiumVersionChecker;
import net.soldavia.scribmasterlib.DrawView;

/**
 * Shared setup of the menu tests: the drawing screen started as the launcher does, its menu
 * pieces picked by their text, finger strokes, waiting for the app's worker threads, and the
 * premium package installed in Robolectric's package manager (tests only).
 */
public class MenuTestHelper {

	/** The drawing screen, created through visible, with storage granted and a size. */
	public static ActivityController<NoteShareActivity> start(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		setPremium(false);
		ActivityController<NoteShareActivity> controller = intent == null ? Robolectric.buildActivity(NoteShareActivity.class)
				: Robolectric.buildActivity(NoteShareActivity.class, intent);
		controller.setup();
		final DrawView drawView = drawView(controller.get());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return drawView.getWidth() > 0 && drawView.isEverythingSetUp();
			}
		});
		return controller;
	}

	public static DrawView drawView(Activity activity) {
		return (DrawView) activity.findViewById(R.id.drawView);
	}

	/**
	 * Runs the main looper until the condition holds, giving worker threads time (10 s at most);
	 * the clock moves on, so delayed messages (such as Picasso's batched results) arrive.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Lets posted work and short worker threads finish. */
	public static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the menu button and clicks the piece showing the given text. */
	public static void clickPiece(Activity activity, int buttonId, int textRes) {
		BoomMenuButton button = (BoomMenuButton) activity.findViewById(buttonId);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View piece = findWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(textRes));
		if (piece == null) {
			throw new AssertionError("no piece " + activity.getString(textRes));
		}
		piece.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View findWithText(View v, String text) {
		if (v instanceof BoomButton && findText(v, text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findWithText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (findText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the activity's window shows a text view with this text (e.g. a Snackbar). */
	public static boolean showsText(Activity activity, String text) {
		return findText(activity.getWindow().getDecorView(), text);
	}

	/** One finger stroke over the drawing. */
	public static void stroke(DrawView view, float... xy) throws Exception {
		long time = System.currentTimeMillis();
		touch(view, time, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			time += 20;
			touch(view, time, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(view, time + 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		settle();
	}

	private static void touch(DrawView view, long time, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 1f, 1f, 0, 1f, 1f, 0, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	/** The latest dialog, as shown. */
	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks row which of a list dialog, as a tap on it does. */
	public static void pickItem(MaterialDialog dialog, int which) {
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into an input dialog and presses its OK button. */
	public static void enterAndConfirm(MaterialDialog dialog, String text) {
		if (text != null) {
			dialog.getInputEditText().setText(text);
		}
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Makes the premium package (same signature as the app) present or absent, and forgets what
	 * PremiumVersionChecker found before.
	 */
	public static void setPremium(boolean installed) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager spm = shadowOf(app.getPackageManager());
		Field found = PremiumVersionChecker.class.getDeclaredField("proVersionFound");
		found.setAccessible(true);
		found.setBoolean(null, false);
		if (installed) {
			Signature signature = new Signature("0a0b0c0d");
			spm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { signature };
			PackageInfo premium = new PackageInfo();
			premium.packageName = PremiumVersionChecker.PREMIUM_PACKAGE;
			premium.applicationInfo = new ApplicationInfo();
			premium.applicationInfo.packageName = PremiumVersionChecker.PREMIUM_PACKAGE;
			premium.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
			premium.signatures = new Signature[] { signature };
			spm.installPackage(premium);
		} else {
			spm.removePackage(PremiumVersionChecker.PREMIUM_PACKAGE);
		}
	}
}
