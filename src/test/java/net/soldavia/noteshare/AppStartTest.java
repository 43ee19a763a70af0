/*
 * Robolectric tests of what happens when the app starts. Each test first sets the start count, the
 * stored version or the autosave name through PrefHandler, because launch() runs the activity's
 * start-up, which then acts on those values. After the launch, the main looper is drained and the
 * test checks which activity was started next, which dialog is showing, or what the drawing view
 * loaded.
 */
package net.soldavia.noteshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nightonke.boommenu.BoomMenuButton;

import java.io.File;
import java.io.FileWriter;

import net.soldavia.noteshare.gallery.GalleryActivity;
import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.scribmasterlib.DrawView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	NoteShareActivity launch() throws InterruptedException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, resume and visible. The layout is
		// therefore measured, which the drawView width check relies on.
		NoteShareActivity activity = Robolectric.buildActivity(NoteShareActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper while loads on worker threads post back to it. */
	static void idle() throws InterruptedException {
		// Ten rounds of idling, each followed by a 50 ms sleep, give background loads about half a
		// second to post their results. The last idle runs whatever was posted during the final
		// sleep.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A start after the intro, counting the given earlier starts. */
	void laterStart(int starts) {
		// Marking the intro as shown keeps the launch on the drawing screen instead of starting
		// Intro.
		PrefHandler.setNewIntroShown(true, app);
		PrefHandler.setStarts(starts, app);
	}

	static String title(Dialog dialog) {
		return ((MaterialDialog) dialog).getTitleView().getText().toString();
	}

	@Test
	public void firstStartShowsTheIntroAndItsSkipLeadsToTheDrawingScreen() throws Exception {
		launch();
		// Reading the next started activity consumes it. The null check after the second launch
		// therefore sees only what that launch started.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intro.class.getName(), next.getComponent().getClassName());

		Intro intro = Robolectric.buildActivity(Intro.class, next).setup().get();
		intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
		assertTrue(intro.isFinishing());

		// The relaunch after skipping must not start the intro again, and the start count then
		// reads 1.
		launch();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, PrefHandler.getStarts(app));
	}

	@Test
	public void laterStartShowsTheDrawingScreenWithHudToolbarAndBothMenuButtons() throws Exception {
		laterStart(2);
		NoteShareActivity activity = launch();

		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(activity.getHUDVisibility());
		assertTrue(activity.findViewById(R.id.toolbar).isShown());
		assertTrue(activity.findViewById(R.id.drawView).getWidth() > 0);
		BoomMenuButton menu = (BoomMenuButton) activity.findViewById(R.id.bmb);
		BoomMenuButton share = (BoomMenuButton) activity.findViewById(R.id.shareButton);
		assertTrue(menu.isShown());
		// The main menu has nine pieces. The share button stays hidden until
		// createAndShowShareMenu shows it in place of the main menu.
		assertEquals(9, menu.getPiecePlaceEnum().pieceNumber());
		assertEquals(View.GONE, share.getVisibility());
		activity.createAndShowShareMenu();
		assertEquals(View.VISIBLE, share.getVisibility());
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void sixthStartAsksForARating() throws Exception {
		laterStart(6);
		launch();
		// With six earlier starts, the newest dialog is the recommendation hint.
		assertEquals(app.getString(R.string.hint_recommend_title), title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void startAfterAnUpdateShowsTheChangelogAndOkStoresTheVersion() throws Exception {
		laterStart(4);
		// An installed version code of 2 against a stored 1 makes this launch count as the first
		// after an update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		PrefHandler.setVersion(1, app);
		launch();

		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.changelog_title), title(dialog));
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(2, PrefHandler.getVersion(app));
	}

	@Test
	public void autosavedDrawingIsLoadedAtStartWhenTheSettingIsOn() throws Exception {
		laterStart(2);
		writeDrawing("autosave1");
		PrefHandler.setAutosave("autosave1", app);
		DrawView drawView = launch().drawView;

		assertFalse(drawView.getLayerContainer().isImageEmpty());
		// Loading the autosaved drawing also clears its stored name.
		assertEquals("", PrefHandler.getAutosave(app));
	}

	@Test
	public void autosavedDrawingStaysWhenTheSettingIsOff() throws Exception {
		laterStart(2);
		writeDrawing("autosave1");
		PrefHandler.setAutosave("autosave1", app);
		// Setting loadAutosave to false in the default preferences turns loading off. The view
		// stays empty and the name stays stored.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loadAutosave", false).commit();
		DrawView drawView = launch().drawView;

		assertTrue(drawView.getLayerContainer().isImageEmpty());
		assertEquals("autosave1", PrefHandler.getAutosave(app));
	}

	/** The autosave keeps the typed name while the gallery file gets a sanitized one. */
	@Test
	public void autosaveUnderANameWithSpacesIsFoundAgain() throws Exception {
		laterStart(2);
		writeDrawing("my_cat");
		// The file is written as my_cat.svg, so the start-up load has to find it from the name "my
		// cat".
		PrefHandler.setAutosave("my cat", app);
		DrawView drawView = launch().drawView;

		assertFalse(drawView.getLayerContainer().isImageEmpty());
	}

	void writeDrawing(String name) throws Exception {
		// Writes a small SVG with one red stroke into the gallery directory. Loading it leaves the
		// layer container not empty.
		File svg = new File(GalleryActivity.getGalleryDir(app), name + ".svg");
		FileWriter writer = new FileWriter(svg);
		writer.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"200\">"
				+ "<path d=\"M 10 10 L 150 120\" fill=\"none\" stroke=\"#ff0000\" stroke-width=\"4\"/></svg>");
		writer.close();
	}
}
