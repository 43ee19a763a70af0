/*
 * Tests the share and export pieces of the main menu. drawAndOpenShareMenu starts the screen
 * through MenuTestHelper, draws one stroke and opens the share piece. Each test then clicks one
 * export piece and checks the files written under exportDir or the external storage root, together
 * with the intents, broadcasts and dialogs that follow. Exports finish off the main thread, so the
 * tests poll with waitUntil. SVG and PDF need premium: exportAsPremium turns it on through
 * MenuTestHelper, and forgetPremium turns it off after each test.
 */
package net.soldavia.noteshare.exportimport;

import static net.soldavia.noteshare.MenuTestHelper.clickPiece;
import static net.soldavia.noteshare.MenuTestHelper.drawView;
import static net.soldavia.noteshare.MenuTestHelper.latestDialog;
import static net.soldavia.noteshare.MenuTestHelper.pickItem;
import static net.soldavia.noteshare.MenuTestHelper.settle;
import static net.soldavia.noteshare.MenuTestHelper.stroke;
import static net.soldavia.noteshare.MenuTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.soldavia.noteshare.MenuTestHelper;
import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.tools.filedialog.FileData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuExportTest {

	/** the checker keeps a found premium version for the process: later test classes start free */
	@After
	public void forgetPremium() throws Exception {
		// Premium is reset after every test, including those that never set it.
		MenuTestHelper.setPremium(false);
	}

	static File exportDir() {
		// The exported images are expected in a scribmaster folder under the public Pictures
		// directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "scribmaster");
	}

	/** The drawing screen with one stroke, its share menu opened from the main menu. */
	static NoteShareActivity drawAndOpenShareMenu() throws Exception {
		NoteShareActivity activity = MenuTestHelper.start(null).get();
		stroke(drawView(activity), 50, 50, 120, 90, 200, 150);
		clickPiece(activity, R.id.bmb, R.string.share_export);
		settle();
		// The share button must be visible before any export piece can be clicked through it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.shareButton).getVisibility());
		return activity;
	}

	static void waitForDialogAfter(final Dialog old) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A new dialog counts once it is a different object from old and is showing, since
				// latestDialog keeps returning old until another appears.
				return latestDialog() != old && latestDialog().isShowing();
			}
		});
	}

	static Bitmap decode(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	@Test
	public void toImageAsksResolutionNameAndFormatThenOffersTheChooser() throws Exception {
		final NoteShareActivity activity = drawAndOpenShareMenu();
		clickPiece(activity, R.id.shareButton, R.string.to_image);
		MaterialDialog dialog = (MaterialDialog) latestDialog();
		RadioGroup resolutions = (RadioGroup) dialog.getCustomView().findViewById(R.id.radiogroup);
		int width = drawView(activity).getWidth();
		int height = drawView(activity).getHeight();
		RadioButton standard = (RadioButton) resolutions.findViewById(resolutions.getCheckedRadioButtonId());
		// The preset resolution is the DrawView's own size, labelled width x height.
		assertEquals(width + "x" + height, standard.getText().toString());
		// half size, PNG (preset), own name
		RadioButton half = (RadioButton) resolutions.getChildAt(0);
		// The first option is half size, rounded: a width of 411 gives 206.
		assertEquals(Math.round(width * 0.5f) + "x" + Math.round(height * 0.5f), half.getText().toString());
		half.setChecked(true);
		assertTrue(((RadioButton) dialog.getCustomView().findViewById(R.id.radioPng)).isChecked());
		((EditText) dialog.getCustomView().findViewById(R.id.editFilename)).setText("exported");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();

		// the drawing is unsaved: continue without saving
		waitForDialogAfter(dialog);
		// Row 0 of the list dialog is picked.
		pickItem((MaterialDialog) latestDialog(), 0);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser is started for a result with this request code.
		assertEquals(1532, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT.
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		File png = new File(exportDir(), "exported.png");
		// Only the paths are compared, for the stream URI and the file written.
		assertEquals(Uri.fromFile(png).getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		Bitmap image = decode(png);
		assertEquals(Math.round(width * 0.5f), image.getWidth());
		assertEquals(Math.round(height * 0.5f), image.getHeight());
		int dark = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// A pixel counts as stroke when it is not fully transparent and its red is below
				// 100. More than 20 such pixels must survive the halving.
				if (Color.alpha(image.getPixel(x, y)) > 0 && Color.red(image.getPixel(x, y)) < 100) {
					dark++;
				}
			}
		}
		assertTrue("stroke pixels: " + dark, dark > 20);
	}

	@Test
	public void toDeviceGalleryWritesAJpegAndTellsTheMediaScanner() throws Exception {
		NoteShareActivity activity = drawAndOpenShareMenu();
		// The name is read before the export, since the JPEG is expected under that name plus
		// .jpg.
		final String name = activity.getOrGenerateFilename();
		clickPiece(activity, R.id.shareButton, R.string.to_device_gallery);
		final File jpeg = new File(exportDir(), name + ".jpg");
		// The JPEG is written in the background, so the test polls until the file has bytes.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return jpeg.length() > 0;
			}
		});
		settle();
		// The gallery export keeps the DrawView's full width.
		assertEquals(drawView(activity).getWidth(), decode(jpeg).getWidth());
		boolean scanned = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The file counts as scanned if any broadcast carries the scan action with the JPEG's
			// absolute path.
			scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && jpeg.getAbsolutePath().equals(i.getData().getPath());
		}
		assertTrue(scanned);
	}

	@Test
	public void svgAndPdfNeedPremium() throws Exception {
		NoteShareActivity activity = drawAndOpenShareMenu();
		clickPiece(activity, R.id.shareButton, R.string.to_svg);
		// Without premium, each piece shows the buy-premium dialog instead of exporting.
		assertEquals(activity.getString(R.string.buypremium), ((MaterialDialog) latestDialog()).getTitleView().getText().toString());
		latestDialog().dismiss();
		clickPiece(activity, R.id.shareButton, R.string.to_pdf);
		assertEquals(activity.getString(R.string.buypremium), ((MaterialDialog) latestDialog()).getTitleView().getText().toString());
		settle();
		File root = Environment.getExternalStorageDirectory();
		// Neither refused export leaves a file in the storage root.
		assertFalse(new File(root, "export.svg").exists());
		assertFalse(new File(root, "export.pdf").exists());
	}

	/** Exports as premium user and waits for the export chooser. */
	static AlertDialog exportAsPremium(NoteShareActivity activity, int piece, final File file) throws Exception {
		// Premium is set before the click, so the export runs instead of the buy dialog.
		MenuTestHelper.setPremium(true);
		clickPiece(activity, R.id.shareButton, piece);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
				// The test waits for both the written file and the export-method chooser.
				return file.exists() && chooser != null && chooser.isShowing();
			}
		});
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.export_method), shadowOf(chooser).getTitle().toString());
		// The first entry of the chooser is the export-file choice that the SVG test clicks.
		assertEquals(activity.getString(R.string.export_file), chooser.getListView().getAdapter().getItem(0).toString());
		return chooser;
	}

	@Test
	public void svgExportGoesToAFolderMadeInTheFileChooser() throws Exception {
		NoteShareActivity activity = drawAndOpenShareMenu();
		File svg = new File(Environment.getExternalStorageDirectory(), "export.svg");
		AlertDialog chooser = exportAsPremium(activity, R.string.to_svg, svg);

		// Choosing export file opens the file dialog, which proposes export.svg.
		shadowOf(chooser).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog files = latestDialog();
		assertEquals("export.svg", ((EditText) files.findViewById(R.id.fileName)).getText().toString());
		assertEquals(View.VISIBLE, files.findViewById(R.id.newFolder).getVisibility());
		files.findViewById(R.id.newFolder).performClick();
		AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(newFolder).getView()).setText("mine");
		// The new folder is made in the external storage root, where the dialog starts.
		newFolder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File mine = new File(Environment.getExternalStorageDirectory(), "mine");
		assertTrue(mine.isDirectory());

		ListView list = (ListView) files.findViewById(R.id.fileList);
		int row = -1;
		// The row of the new folder is searched in the list. row stays -1 if none matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("mine".equals(((FileData) list.getAdapter().getItem(i)).getFileName())) {
				row = i;
			}
		}
		// A null view is passed because the item click only needs the position.
		list.performItemClick(null, row, row);
		// Saving moves the export: the file sits in the chosen folder and is gone from the root.
		files.findViewById(R.id.fileSaveLoad).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		File saved = new File(mine, "export.svg");
		assertFalse(svg.exists());
		String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("<svg") && text.contains("<path"));
	}

	@Test
	public void pdfExportWritesAPdfAndOffersTheChooser() throws Exception {
		NoteShareActivity activity = drawAndOpenShareMenu();
		File pdf = new File(Environment.getExternalStorageDirectory(), "export.pdf");
		exportAsPremium(activity, R.string.to_pdf, pdf);
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		// ISO-8859-1 maps each byte to one char, so the binary PDF decodes without loss and the
		// markers can be checked as text.
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-"));
		// trim drops any line break after the end marker.
		assertTrue(text.trim().endsWith("%%EOF"));
	}
}
