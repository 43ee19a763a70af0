/*
 * Robolectric tests of the drawing screen's new-canvas menu piece, the dialog that `finish()`
 * raises while there are unsaved strokes, and the tutorial intent. Each test starts the screen
 * through `MenuTestHelper.start(null)`, which grants storage, removes the premium package and
 * waits until the `DrawView` has a width and is set up. It then draws one stroke so the drawing
 * has content, and drives the dialog that follows through the helper's click, pick and confirm
 * methods. The assertions read the layer container, the filename, the title field, the autosave
 * preference and the gallery files.
 */
package net.soldavia.noteshare;

import static net.soldavia.noteshare.MenuTestHelper.clickPiece;
import static net.soldavia.noteshare.MenuTestHelper.drawView;
import static net.soldavia.noteshare.MenuTestHelper.enterAndConfirm;
import static net.soldavia.noteshare.MenuTestHelper.latestDialog;
import static net.soldavia.noteshare.MenuTestHelper.pickItem;
import static net.soldavia.noteshare.MenuTestHelper.settle;
import static net.soldavia.noteshare.MenuTestHelper.stroke;
import static net.soldavia.noteshare.MenuTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.soldavia.noteshare.gallery.GalleryActivity;
import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.scribmasterlib.DrawView;

/**
 * Native graphics mode makes Robolectric render with real drawing code, so the strokes made by the
 * tests actually mark the canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuNewCanvasTest {

	@Test
	public void newCanvasAsksThenClearsUnderTheNewName() throws Exception {
		NoteShareActivity activity = MenuTestHelper.start(null).get();
		DrawView view = drawView(activity);
		// The points are read in pairs: DOWN at (50,50), MOVE to (120,90), MOVE to (200,150), then
		// UP at the last pair (200,150). After that `settle()` lets the stroke finish.
		stroke(view, 50, 50, 120, 90, 200, 150);
		assertFalse(view.getLayerContainer().isImageEmpty());

		// The piece only opens a confirmation dialog. The drawing must still be intact until the
		// name is confirmed.
		clickPiece(activity, R.id.bmb, R.string.newcanvas);
		MaterialDialog dialog = (MaterialDialog) latestDialog();
		assertEquals(activity.getString(R.string.msg_startnewdrawing), dialog.getContentView().getText().toString());
		assertFalse(view.getLayerContainer().isImageEmpty());
		// `enterAndConfirm` types the name, presses the positive button and idles the main looper,
		// so the clearing has happened before the next assert.
		enterAndConfirm(dialog, "fresh");
		assertTrue(view.getLayerContainer().isImageEmpty());
		assertEquals("fresh", activity.getOrGenerateFilename());
	}

	@Test
	public void newCanvasShowsTheNewNameAsTitle() throws Exception {
		NoteShareActivity activity = MenuTestHelper.start(null).get();
		EditText title = (EditText) activity.findViewById(R.id.documentTitleText);
		// The title is preset to another name, so the assert proves that the confirmed name
		// replaced it.
		title.setText("Alpha");
		clickPiece(activity, R.id.bmb, R.string.newcanvas);
		enterAndConfirm((MaterialDialog) latestDialog(), "Beta");
		assertEquals("Beta", title.getText().toString());
	}

	@Test
	public void leavingWithChangesOffersExitValuesAndSaves() throws Exception {
		final NoteShareActivity activity = MenuTestHelper.start(null).get();
		stroke(drawView(activity), 50, 50, 120, 90, 200, 150);

		activity.finish();
		// Because strokes are unsaved, `finish()` is held back and a list dialog is shown instead
		// of finishing.
		assertFalse(activity.isFinishing());
		MaterialDialog dialog = (MaterialDialog) latestDialog();
		String[] exitValues = activity.getResources().getStringArray(R.array.exitValues);
		assertEquals(exitValues.length, dialog.getListView().getAdapter().getCount());
		// "save and exit"
		pickItem(dialog, 1);
		// Finishing may come later than the pick, so the test polls. `waitUntil` idles the looper
		// in 10 ms steps and gives up after 10 s.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		// The autosave preference holds the base name; both the SVG and the SMT file of that name
		// must exist in the gallery folder.
		String name = PrefHandler.getAutosave(activity);
		assertTrue(new File(GalleryActivity.getGalleryDir(activity), name + ".svg").exists());
		assertTrue(new File(GalleryActivity.getGalleryDir(activity), name + ".smt").exists());
	}

	@Test
	public void exitWithoutSavingLeavesNoAutosave() throws Exception {
		ActivityController<NoteShareActivity> controller = MenuTestHelper.start(null);
		NoteShareActivity activity = controller.get();
		stroke(drawView(activity), 50, 50, 120, 90, 200, 150);
		activity.finish();
		// "exit without saving"
		pickItem((MaterialDialog) latestDialog(), 0);
		// Unlike save-and-exit, this choice finishes at once, with no polling.
		assertTrue(activity.isFinishing());
		// an autosave, if started, runs at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.pause();
		settle();
		assertEquals("", PrefHandler.getAutosave(activity));
	}

	@Test
	public void tutorialWithUnsavedChangesAsksThenOpens() throws Exception {
		final NoteShareActivity activity = MenuTestHelper.start(null).get();
		stroke(drawView(activity), 50, 50, 120, 90, 200, 150);
		activity.onNewIntent(new Intent().putExtra(MainConstants.EXTRA_TUTORIAL, true));
		MaterialDialog dialog = (MaterialDialog) latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.msg_showdeletewarning), dialog.getContentView().getText().toString());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// Confirming the warning opens the tutorial, which the test detects by the HUD becoming
		// hidden.
		waitUntil(() -> !activity.getHUDVisibility());
	}
}
