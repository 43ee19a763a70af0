/*
 * Robolectric tests of the import menu entry and the file selector it opens. Without premium, the
 * entry shows the buy-premium dialog. With premium, the test browses into a folder, switches the
 * file-type filter and loads an SVG into the drawing view, waiting because the load finishes
 * asynchronously. A further test builds the selector directly with a preset folder. Each test
 * writes its files under external storage before starting the activity, and the premium flag is
 * reset after every test.
 */
package net.soldavia.noteshare.exportimport;

import static net.soldavia.noteshare.MenuTestHelper.clickPiece;
import static net.soldavia.noteshare.MenuTestHelper.drawView;
import static net.soldavia.noteshare.MenuTestHelper.latestDialog;
import static net.soldavia.noteshare.MenuTestHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.soldavia.noteshare.MenuTestHelper;
import net.soldavia.noteshare.NoteShareActivity;
import net.soldavia.noteshare.R;
import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.tools.filedialog.FileData;
import net.soldavia.tools.filedialog.FileOperation;
import net.soldavia.tools.filedialog.FileSelector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuImportTest {

	/** the checker keeps a found premium version for the process: later test classes start free */
	@After
	public void forgetPremium() throws Exception {
		MenuTestHelper.setPremium(false);
	}

	/**
	 * One straight path from (10,10) to (150,150); the same bytes are written under different
	 * names, so only a file's name decides which filter lists it.
	 */
	static final String SVG = "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"200\">"
			+ "<path d=\"M10 10 L150 150\" stroke=\"#000000\" stroke-width=\"4\" fill=\"none\"/></svg>\n";

	/**
	 * Reads the rows in adapter order, so index 0 is the first row shown, which the tests expect
	 * to be "../".
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is taken as a FileData; any other item type would throw
			// ClassCastException here.
			names.add(((FileData) list.getAdapter().getItem(i)).getFileName());
		}
		return names;
	}

	/** Selects a filter as a tap does: the spinner reports it with its row view once laid out. */
	static void selectFilter(Spinner filter, int position) {
		// The property is set only for this one selection; idling the main looper runs the queued
		// selection callback before the property is cleared again.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		filter.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void importNeedsPremium() throws Exception {
		// No premium is set here, so the newest dialog after tapping import is expected to carry
		// the buy-premium title.
		NoteShareActivity activity = MenuTestHelper.start(null).get();
		clickPiece(activity, R.id.bmb, R.string.import_image);
		assertEquals(activity.getString(R.string.buypremium), ((MaterialDialog) latestDialog()).getTitleView().getText().toString());
	}

	@Test
	public void importPicksAFileThroughFoldersAndFilters() throws Exception {
		// The four files cover a lower-case suffix, an upper-case suffix, the second drawing
		// format and a suffix that no filter matches.
		File folder = new File(Environment.getExternalStorageDirectory(), "drawings");
		folder.mkdirs();
		Files.write(new File(folder, "pic.svg").toPath(), SVG.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "UPPER.SVG").toPath(), SVG.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "hand.hwsm").toPath(), SVG.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));

		NoteShareActivity activity = MenuTestHelper.start(null).get();
		final DrawView view = drawView(activity);
		// Premium is switched on after the activity starts but before the import tap, which is
		// when it is checked.
		MenuTestHelper.setPremium(true);
		clickPiece(activity, R.id.bmb, R.string.import_image);
		Dialog files = latestDialog();
		assertEquals(View.GONE, files.findViewById(R.id.newFolder).getVisibility());
		Spinner filter = (Spinner) files.findViewById(R.id.fileFilter);
		// The filter offers four entries; the comment below names the suffixes they cover.
		assertEquals(4, filter.getAdapter().getCount());
		ListView list = (ListView) files.findViewById(R.id.fileList);
		assertEquals("../", names(list).get(0));
		int row = names(list).indexOf("drawings");
		// The row index doubles as position and id, and the view is null because the selector
		// works from the position alone.
		list.performItemClick(null, row, row);
		// Entering a folder refreshes the list through queued work, so the looper is idled before
		// the names are read.
		shadowOf(Looper.getMainLooper()).idle();

		// ".svg", ".SVG", ".hwsm", ".HWSM": suffixes match case ignored, folders always show
		assertEquals(List.of("../", "pic.svg", "UPPER.SVG"), names(list));
		selectFilter(filter, 1);
		// Filter 1 lists the same two SVG files as the default filter 0, while notes.txt never
		// appears under any filter.
		assertEquals(List.of("../", "pic.svg", "UPPER.SVG"), names(list));
		selectFilter(filter, 2);
		assertEquals(List.of("../", "hand.hwsm"), names(list));
		// Filter 0 is restored so that the row for pic.svg is present before it is clicked.
		selectFilter(filter, 0);

		row = names(list).indexOf("pic.svg");
		list.performItemClick(null, row, row);
		// Tapping a file row copies its name into the name field, and the load button then acts on
		// that name.
		assertEquals("pic.svg", ((EditText) files.findViewById(R.id.fileName)).getText().toString());
		files.findViewById(R.id.fileSaveLoad).performClick();
		// The loaded name is recorded without its suffix, so "pic.svg" shows up as "pic".
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "pic".equals(view.getLoadSaveComponent().getLastFileName()) && !view.getLayerContainer().isImageEmpty();
			}
		});
	}

	@Test
	public void presetFolderOpensTheSelectorThere() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "preset");
		folder.mkdirs();
		Files.write(new File(folder, "in.svg").toPath(), SVG.getBytes(StandardCharsets.UTF_8));
		// The selector is built directly for a load, with null for the last two arguments, rather
		// than through the menu.
		FileSelector selector = new FileSelector(MenuTestHelper.start(null).get(), FileOperation.LOAD, null, null);
		selector.setPresetFolder(folder.getPath());
		selector.show();
		assertEquals(List.of("../", "in.svg"), names((ListView) latestDialog().findViewById(R.id.fileList)));
		// The dialog title shows the preset folder's path, and the list starts inside that folder.
		assertEquals(folder.getPath(), shadowOf(latestDialog()).getTitle().toString());
	}
}
