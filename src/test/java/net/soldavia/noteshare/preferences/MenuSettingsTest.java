package net.soldavia.noteshare.preferences;

import static net.soldavia.noteshare.MenuTestHelper.clickPiece;
import static net.soldavia.noteshare.MenuTestHelper.drawView;
import static net.soldavia.noteshare.MenuTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import net.soldavia.noteshare.MenuTestHelper;
import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.gallery.GalleryActivity;
import net.soldavia.noteshare.helper.BackupTools;
import net.soldavia.scribmasterlib.DrawView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuSettingsTest {

	/** the checker keeps a found premium version for the process: later test classes start free */
	@After
	public void forgetPremium() throws Exception {
		MenuTestHelper.setPremium(false);
	}

	static DefaultSharedPrefActivity openSettings() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(DefaultSharedPrefActivity.class).setup().get();
	}

	/** Taps the footer button with the given id. */
	static void clickFooter(DefaultSharedPrefActivity settings, int id) {
		ListView list = settings.getListView();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		for (int i = adapter.getCount() - adapter.getFootersCount(); i < adapter.getCount(); i++) {
			View footer = adapter.getView(i, null, list);
			if (footer.getId() == id) {
				footer.performClick();
				return;
			}
		}
		throw new AssertionError("no footer " + id);
	}

	@Test
	public void drawingScreenOpensSettingsAndReadsItsChoices() throws Exception {
		ActivityController<NoteShareActivity> controller = MenuTestHelper.start(null);
		NoteShareActivity activity = controller.get();
		DrawView view = drawView(activity);
		assertFalse(view.getConfig().isStylusOnly());
		assertTrue(view.isUseOneFingerToMoveCanvas());
		assertTrue(view.getConfig().isScaleLineWidth());
		clickPiece(activity, R.id.bmb, R.string.settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DefaultSharedPrefActivity.class.getName(), started.getComponent().getClassName());
		controller.pause().stop();

		DefaultSharedPrefActivity settings = Robolectric.buildActivity(DefaultSharedPrefActivity.class, started).setup().get();
		((CheckBoxPreference) settings.findPreference(DefaultSharedPrefActivity.KEY_STYLUS_ONLY)).setChecked(true);
		((CheckBoxPreference) settings.findPreference(DefaultSharedPrefActivity.KEY_MOVEFINGER)).setChecked(false);
		((CheckBoxPreference) settings.findPreference(DefaultSharedPrefActivity.KEY_SCALE)).setChecked(false);
		((CheckBoxPreference) settings.findPreference(DefaultSharedPrefActivity.KEY_SHOWHELP)).setChecked(false);
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(settings.isFinishing());
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(NoteShareActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

		controller.restart().resume();
		assertTrue(view.getConfig().isStylusOnly());
		assertFalse(view.isUseOneFingerToMoveCanvas());
		assertFalse(view.getConfig().isScaleLineWidth());
		// the fill hint is not shown yet in this process, and help is off: no hint
		Field hintShown = NoteShareActivity.class.getDeclaredField("fillHintShown");
		hintShown.setAccessible(true);
		hintShown.setBoolean(null, false);
		activity.findViewById(R.id.fillButton).performClick();
		MenuTestHelper.settle();
		assertFalse(MenuTestHelper.showsText(activity, activity.getString(R.string.info_fill)));
	}

	@Test
	public void versionLabelAndPasswordSummaryShowWhatIsStored() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "anna").putString("password", "").commit();
		MenuTestHelper.setPremium(false);
		DefaultSharedPrefActivity settings = openSettings();
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("Version: " + version + " Free | " + Build.MODEL, ((TextView) settings.findViewById(R.id.versionId)).getText().toString());
		assertEquals("anna", settings.findPreference(DefaultSharedPrefActivity.KEY_USERNAME).getSummary().toString());
		// no password stored: the summary stays the default one
		assertEquals(app.getString(R.string.pref_password_summary), settings.findPreference(DefaultSharedPrefActivity.KEY_PASSWORD).getSummary().toString());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "secret").commit();
		MenuTestHelper.setPremium(true);
		settings = openSettings();
		assertEquals("Version: " + version + " Premium | " + Build.MODEL, ((TextView) settings.findViewById(R.id.versionId)).getText().toString());
		assertEquals("****", settings.findPreference(DefaultSharedPrefActivity.KEY_PASSWORD).getSummary().toString());
		// backup, restore and reset help; no premium button
		assertEquals(3, ((HeaderViewListAdapter) settings.getListView().getAdapter()).getFootersCount());
	}

	@Test
	public void backupAndRestoreCopyTheDrawingsThroughStorage() throws Exception {
		final DefaultSharedPrefActivity settings = openSettings();
		final File drawing = new File(GalleryActivity.getGalleryDir(settings), "kept.svg");
		Files.write(drawing.toPath(), "<svg/>".getBytes(StandardCharsets.UTF_8));

		clickFooter(settings, R.id.prefbackupbutton);
		final File copy = new File(BackupTools.getBackupDirectory(), "files/gallery/kept.svg");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return copy.exists();
			}
		});
		assertEquals(new File(Environment.getExternalStorageDirectory(), "scribmaster/files/gallery/kept.svg"), copy);

		drawing.delete();
		clickFooter(settings, R.id.prefrestore);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return drawing.exists();
			}
		});
		assertEquals("<svg/>", new String(Files.readAllBytes(drawing.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void turningTheScreenDuringABackupClosesItsDialog() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<DefaultSharedPrefActivity> controller = Robolectric.buildActivity(DefaultSharedPrefActivity.class).setup();
		clickFooter(controller.get(), R.id.prefbackupbutton);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		controller.pause().stop().destroy();
		assertFalse(progress.isShowing());
		MenuTestHelper.settle();
	}

	@Test
	public void resetHelpShowsAllHintsAgain() throws Exception {
		DefaultSharedPrefActivity settings = openSettings();
		settings.getSharedPreferences(PrefHandler.HINT_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("somehint", true).commit();
		PrefHandler.setNewIntroShown(true, settings);
		clickFooter(settings, R.id.resethelp);
		assertTrue(settings.getSharedPreferences(PrefHandler.HINT_PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
		assertFalse(PrefHandler.getNewIntroShown(settings));
	}

	@Test
	public void buyPremiumOpensTheStoreLink() throws Exception {
		MenuTestHelper.setPremium(false);
		DefaultSharedPrefActivity settings = openSettings();
		clickFooter(settings, R.id.prefpremiumbutton);
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(settings.getString(R.string.premiumlink)), store.getData());
		assertTrue(settings.isFinishing());
	}
}
