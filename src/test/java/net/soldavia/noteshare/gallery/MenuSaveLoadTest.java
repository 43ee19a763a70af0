/*
 * Robolectric tests of saving and loading drawings through the menu and the gallery screen. A save
 * writes an SVG and an .smt thumbnail into the gallery folder and asks before overwriting an
 * existing name. Pausing the activity autosaves and stores the autosave's name in preferences.
 * Load starts the gallery for a result; the test builds the gallery from the captured intent and
 * hands its result back by hand. A save into a folder that cannot take files shows an error toast
 * and keeps the drawing marked for autosave.
 */
package net.soldavia.noteshare.gallery;

import static net.soldavia.noteshare.MenuTestHelper.clickPiece;
import static net.soldavia.noteshare.MenuTestHelper.drawView;
import static net.soldavia.noteshare.MenuTestHelper.enterAndConfirm;
import static net.soldavia.noteshare.MenuTestHelper.latestDialog;
import static net.soldavia.noteshare.MenuTestHelper.pickItem;
import static net.soldavia.noteshare.MenuTestHelper.stroke;
import static net.soldavia.noteshare.MenuTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.soldavia.noteshare.MenuTestHelper;
import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.page.Layer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuSaveLoadTest {

	static int countPaths(File svg) throws Exception {
		String text = new String(Files.readAllBytes(svg.toPath()), StandardCharsets.UTF_8);
		// Splitting on the marker gives one more piece than there are occurrences, as long as the
		// text does not end with it. An SVG ends with closing tags, so two paths give three
		// pieces, and the method returns 2.
		return text.split("<path").length - 1;
	}

	static int countNodes(DrawView view) {
		int n = 0;
		for (Layer layer : view.getLayerContainer().getLayers()) {
			// Only the direct children of each layer's drawable objects are counted, summed over
			// all layers.
			n += layer.getDrawableObjects().getChildren().size();
		}
		return n;
	}

	static void waitForFile(final File file) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		});
	}

	/** Saves through the menu under the name in the title field. */
	static void saveAs(NoteShareActivity activity, String title) throws Exception {
		((EditText) activity.findViewById(R.id.documentTitleText)).setText(title);
		// The title field supplies the name that the save dialog suggests.
		clickPiece(activity, R.id.bmb, R.string.save);
		MaterialDialog dialog = (MaterialDialog) latestDialog();
		// the suggested name shows as the hint; empty input keeps it
		assertEquals(title, dialog.getInputEditText().getHint().toString());
		// Null input leaves the field empty, so the dialog confirms with the hinted title.
		enterAndConfirm(dialog, null);
	}

	@Test
	public void saveWritesDrawingAndThumbnailAndAsksBeforeOverwriting() throws Exception {
		NoteShareActivity activity = MenuTestHelper.start(null).get();
		DrawView view = drawView(activity);
		stroke(view, 50, 50, 120, 90, 200, 150);
		// The title "my note" is expected to be stored with an underscore in place of the space.
		File svg = new File(GalleryActivity.getGalleryDir(activity), "my_note.svg");
		File thumb = new File(GalleryActivity.getGalleryDir(activity), "my_note.smt");

		saveAs(activity, "my note");
		// The test waits for the thumbnail and then expects the SVG to be complete, holding the
		// one stroke as one path.
		waitForFile(thumb);
		assertEquals(1, countPaths(svg));
		byte[] png = Files.readAllBytes(thumb.toPath());
		Bitmap thumbnail = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertNotNull(thumbnail);
		// The thumbnail is a decodable PNG whose height lies between 1 and 150 pixels.
		assertTrue(thumbnail.getHeight() > 0 && thumbnail.getHeight() <= 150);

		// A second stroke saved under the same name must trigger the overwrite question rather
		// than a silent write.
		stroke(view, 60, 200, 150, 260);
		saveAs(activity, "my note");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_file_already_exists), shadowOf(ask).getMessage().toString());
		// While the question is open the file still holds only the first save's single path.
		assertEquals(1, countPaths(svg));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final File f = svg;
		// After the positive answer, the rewrite happens asynchronously, so the test polls until
		// the file holds both strokes.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return f.exists() && countPaths(f) == 2;
			}
		});
	}

	@Test
	public void autosaveWhenPausedIsStoredForTheNextStart() throws Exception {
		// The controller is kept so that the test can drive the pause lifecycle step itself.
		ActivityController<NoteShareActivity> controller = MenuTestHelper.start(null);
		final NoteShareActivity activity = controller.get();
		stroke(drawView(activity), 50, 50, 120, 90, 200, 150);
		// Pausing triggers the autosave; the preference stays empty until the autosave has stored
		// its name.
		controller.pause();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !PrefHandler.getAutosave(activity).equals("");
			}
		});
		// The stored name has no suffix, so ".svg" is appended to find the file.
		File svg = new File(GalleryActivity.getGalleryDir(activity), PrefHandler.getAutosave(activity) + ".svg");
		assertEquals(1, countPaths(svg));
	}

	/**
	 * Saves a one-stroke drawing, starts a new canvas and draws a second stroke, then opens the
	 * gallery from the menu and picks the saved drawing with the given row of its options.
	 */
	static DrawView loadFromGallery(int option) throws Exception {
		NoteShareActivity activity = MenuTestHelper.start(null).get();
		final DrawView view = drawView(activity);
		stroke(view, 50, 50, 120, 90, 200, 150);
		saveAs(activity, "first");
		// Waiting for the thumbnail ensures the first save has finished before the canvas is
		// replaced.
		waitForFile(new File(GalleryActivity.getGalleryDir(activity), "first.smt"));

		clickPiece(activity, R.id.bmb, R.string.newcanvas);
		// The new canvas, named "second", must start empty before the second stroke is drawn.
		enterAndConfirm((MaterialDialog) latestDialog(), "second");
		assertEquals(0, countNodes(view));
		stroke(view, 60, 200, 150, 260);

		clickPiece(activity, R.id.bmb, R.string.load);
		// unsaved changes: continue without saving
		pickItem((MaterialDialog) latestDialog(), 0);
		// Robolectric records the launch instead of starting the gallery, so the test reads the
		// intent and request code 1534 from the shadow.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1534, started.requestCode);
		assertEquals(GalleryActivity.class.getName(), started.intent.getComponent().getClassName());

		// The gallery is created from the captured intent so that it receives the same extras the
		// drawing screen sent.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.galleryGrid);
		// The grid holds two entries, and the saved drawing "first" is at position 0.
		assertEquals(2, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("first", ((TextView) cell.findViewById(R.id.imagename)).getText().toString());
		final ImageView thumbnail = (ImageView) cell.findViewById(R.id.thumbnail);
		// The thumbnail loads asynchronously, so the test polls until the image view has a
		// drawable.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return thumbnail.getDrawable() != null;
			}
		});
		// Option 0 is a plain tap on the cell; any other value long-presses it and picks that row
		// of the options dialog.
		if (option == 0) {
			grid.performItemClick(null, 0, 0);
		} else {
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			pickItem((MaterialDialog) latestDialog(), option);
		}
		// Either choice must finish the gallery with RESULT_OK and a result intent.
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		Intent result = shadowOf(gallery).getResultIntent();
		// The result is delivered back to the drawing activity by hand under the original intent.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		return view;
	}

	@Test
	public void galleryOpensASavedDrawing() throws Exception {
		final DrawView view = loadFromGallery(0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A plain tap replaces the current drawing, so only the saved drawing's single
				// stroke remains.
				return "first".equals(view.getLoadSaveComponent().getLastFileName()) && countNodes(view) == 1;
			}
		});
	}

	@Test
	public void galleryOpensASavedDrawingIntoTheCurrentOne() throws Exception {
		final DrawView view = loadFromGallery(1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Option 1 opens the saved drawing into the current one, so the saved stroke joins
				// the unsaved one, giving 2 nodes.
				return "first".equals(view.getLoadSaveComponent().getLastFileName()) && countNodes(view) == 2;
			}
		});
	}

	@Test
	public void aSaveThatCannotWriteKeepsTheDrawingUnsaved() throws Exception {
		NoteShareActivity activity = MenuTestHelper.start(null).get();
		DrawView view = drawView(activity);
		stroke(view, 50, 50, 120, 90, 200, 150);
		// the gallery folder takes no files (a file stands in its place)
		File gallery = new File(GalleryActivity.getGalleryDir(activity));
		// Deleting the gallery folder and creating a plain file at its path makes every save into
		// it fail.
		assertTrue(gallery.delete() && gallery.createNewFile());

		saveAs(activity, "lost");
		// The first failed save shows exactly one toast, carrying the error string.
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		// The failed save leaves the drawing flagged as still needing an autosave.
		assertTrue(view.getLoadSaveComponent().isNeedsAutosave());
		// "save and exit" stays on the drawing
		activity.finish();
		pickItem((MaterialDialog) latestDialog(), 1);
		// Option 1 saves again, fails again and shows a second toast, and the activity must then
		// not be finishing.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertFalse(activity.isFinishing());
	}
}
