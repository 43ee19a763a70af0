package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nightonke.boommenu.BoomButtons.BoomButton;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.preferences.PrefHandler;

/** Drives the app's screens as a user does: the drawing screen's menu, settings, started screens. */
public class MessagingUi {

	public static final int PIECE_TO_STREAM = 3;
	public static final int PIECE_SETTINGS = 6;
	public static final int PIECE_ONLINE_GALLERY = 7;
	public static final int PIECE_HELP = 8;

	/** The drawing screen started last, to hand it the intents other screens send it. */
	public static ActivityController<NoteShareActivity> drawingScreen;

	/** The drawing screen as it opens after the intro was seen. */
	public static NoteShareActivity startDrawingScreen() {
		PrefHandler.setNewIntroShown(true, RuntimeEnvironment.getApplication());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		drawingScreen = Robolectric.buildActivity(NoteShareActivity.class, launch).setup();
		NoteShareActivity activity = drawingScreen.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Signs the app in as the settings store a user. */
	public static void storeUser(String name, String pwd) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", name).putString("password", pwd).commit();
	}

	/** Draws one stroke with a finger across the drawing screen's canvas. */
	public static void drawStroke(NoteShareActivity activity) {
		View canvas = activity.findViewById(R.id.drawView);
		// the canvas draws only more than 300 ms after its last gesture (at time 0)
		long time = SystemClock.uptimeMillis() + 1000;
		canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		for (int i = 1; i <= 10; i++) {
			canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, 50 + 15 * i, 50 + 10 * i, 0));
		}
		canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, 200, 150, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the "before you continue" question, if the drawing screen asks it, with "continue without saving". */
	public static void continueWithoutSaving() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getListView() != null) {
			ListView items = ((MaterialDialog) dialog).getListView();
			items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The messages the app keeps, oldest first. */
	public static Cursor messages(Context context) {
		return context.getContentResolver().query(Uri.parse("content://" + context.getString(R.string.messages_authority) + "/messages"),
				null, null, null, "time asc");
	}

	/** Opens the drawing screen's main menu and clicks its piece at index. */
	public static void clickMenuPiece(NoteShareActivity activity, int index) {
		activity.findViewById(R.id.bmb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<BoomButton> pieces = new ArrayList<BoomButton>();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), BoomButton.class, pieces);
		pieces.get(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the drawing to the stream from the main menu, under title. */
	public static void sendToStream(NoteShareActivity activity, String title) {
		clickMenuPiece(activity, PIECE_TO_STREAM);
		MaterialDialog titleDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		titleDialog.getInputEditText().setText(title);
		titleDialog.getActionButton(DialogAction.POSITIVE).performClick();
	}

	/** Starts the screen that from asked for last, as Android would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T next = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	/** Hands the drawing screen (singleTop) the intent that from sent it last. */
	public static Intent returnToDrawingScreen(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(NoteShareActivity.class.getName(), intent.getComponent().getClassName());
		drawingScreen.newIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	/** Chooses an item of the activity's options menu as the toolbar shows it. */
	public static void chooseOption(Activity activity, int id) {
		final Activity window = activity;
		MenuBuilder menu = new MenuBuilder(activity);
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				return window.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
			}
		});
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue("option not shown", menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a text preference in the settings list, types the value and confirms it. */
	public static void enterPreference(PreferenceActivity settings, String key, String value) {
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		ListView list = settings.getListView();
		int position = list.getHeaderViewsCount();
		while (settings.getPreferenceScreen().getRootAdapter().getItem(position - list.getHeaderViewsCount()) != preference) {
			position++;
		}
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		preference.getEditText().setText(value);
		((AlertDialog) preference.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a text on the activity's screen reads text. */
	public static boolean shows(Activity activity, String text) {
		List<TextView> texts = new ArrayList<TextView>();
		collect(activity.getWindow().getDecorView(), TextView.class, texts);
		for (TextView view : texts) {
			if (view.getText().toString().equals(text)) {
				return true;
			}
		}
		return false;
	}

	public static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}
}
