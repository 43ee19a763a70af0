/*
 * main hands its arguments to the test through two system properties, runs start with JUnitCore,
 * prints failure traces and exits. start reads those properties back. Run on its own, with the
 * properties unset, it uses the launcher intent and target/screen.png.
 */
package net.soldavia.noteshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the JVM as the launcher would: the launcher intent (or, given a file, a VIEW
 * intent for it) to NoteShareActivity, created through resumed, the main looper idled. Writes the
 * screen to a PNG (target/screen.png, or the second argument) and prints the view tree.
 * Not named *Test: the test run skips it; main runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-mdpi")
public class StartApp {

	/**
	 * These system property keys carry the file to open and the PNG path from main to start.
	 */
	static final String FILE = "noteshare.open";
	static final String PNG = "noteshare.png";

	public static void main(String[] args) {
		// An empty first argument means no file, so a PNG path can be given on its own.
		if (args.length > 0 && args[0].length() > 0) {
			System.setProperty(FILE, new File(args[0]).getAbsolutePath());
		}
		System.setProperty(PNG, new File(args.length > 1 ? args[1] : "target/screen.png").getAbsolutePath());
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when start passed, and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without a file, the intent is the launcher intent the package manager gives for the app.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String file = System.getProperty(FILE);
		if (file != null) {
			String ext = MimeTypeMap.getFileExtensionFromUrl(file);
			// SVG is typed by hand, and other extensions through MimeTypeMap, which may give a
			// null type for unknown ones.
			String type = "svg".equalsIgnoreCase(ext) ? "image/svg+xml" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			// setClass sends the VIEW intent straight to NoteShareActivity.
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file)), type).setClass(app, NoteShareActivity.class);
		}
		NoteShareActivity activity = Robolectric.buildActivity(NoteShareActivity.class, intent).setup().get();
		// loading runs on worker threads that post back to the main looper
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty(PNG, "target/screen.png"));
		// The PNG's folder is created if it does not exist yet.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		print(decor, "");
		// An activity that the screen started is reported by its class name. null means none was
		// started.
		Intent next = shadowOf(app).getNextStartedActivity();
		System.out.println("screen: " + png + (next != null ? "\nthe app starts next: " + next.getComponent().getClassName() : ""));
	}

	static void print(View view, String indent) {
		// A gone view is skipped together with its children, while an invisible one is printed
		// with a marker.
		if (view.getVisibility() == View.GONE) {
			return;
		}
		// Only views with a positive id get a #name.
		String id = view.getId() > 0 && view.getResources() != null ? "#" + entryName(view) : "";
		String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Each line reads like: FrameLayout#content [0,24 411x707], followed by the text in quotes
		// for a TextView.
		System.out.println(indent + view.getClass().getSimpleName() + id + " [" + view.getLeft() + "," + view.getTop() + " "
				+ view.getWidth() + "x" + view.getHeight() + "]" + (view.getVisibility() == View.INVISIBLE ? " invisible" : "") + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * If the resources cannot resolve the id, the lookup throws and the number itself is printed
	 * instead.
	 */
	static String entryName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return Integer.toString(view.getId());
		}
	}
}
