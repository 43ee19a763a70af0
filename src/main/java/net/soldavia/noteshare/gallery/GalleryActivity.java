/*
 * Shows the thumbnails in a directory as a grid, in the adapter's sort order, and hands the chosen
 * drawing back to the caller as an activity result. A tap returns the drawing to open. A long
 * press offers three choices: open it, add it to the current drawing, or delete it. A thumbnail
 * and its drawing are paired only by path: the thumbnail's ending is replaced by ".svg". Tiles the
 * adapter marks as special start the adapter's own intent instead.
 */
package net.soldavia.noteshare.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.soldavia.noteshare.R;

/**
 * Lists the drawings saved in a directory by their thumbnails (extra EXT, e.g. ".smt", beside the
 * ".svg" of the same name) and returns the chosen drawing's SVG path as "loadsmfile", or as
 * "loadsmfileinto" to add it to the current drawing.
 */
public class GalleryActivity extends AppCompatActivity {

	public static final String EXTRA_DIRECTORY = "DIRECTORY";
	public static final String EXTRA_EXT = "EXT";
	public static final String RESULT_LOAD = "loadsmfile";
	public static final String RESULT_LOAD_INTO = "loadsmfileinto";

	protected GalleryAdapter adapter;

	/**
	 * The app's drawings live in "gallery" under the private files directory, created on demand.
	 */
	public static String getGalleryDir(Context context) {
		File dir = new File(context.getFilesDir(), "gallery");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		Bundle extras = getIntent().getExtras();
		// An Intent without extras, or one missing a key, falls back to the app's gallery
		// directory and ".smt".
		String dir = extras != null && extras.containsKey(EXTRA_DIRECTORY) ? extras.getString(EXTRA_DIRECTORY) : getGalleryDir(this);
		String ext = extras != null && extras.containsKey(EXTRA_EXT) ? extras.getString(EXTRA_EXT) : ".smt";

		List<String> thumbs = new ArrayList<String>();
		// The adapter is made before the list is filled because listThumbs takes its sort field
		// and direction from it.
		adapter = new GalleryAdapter(this, thumbs);
		thumbs.addAll(listThumbs(new File(dir), ext, adapter.getSortBy(), adapter.isSortAsc()));
		GridView grid = (GridView) findViewById(R.id.galleryGrid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Special tiles are not drawings; they start the adapter's intent, if it gives
				// one, and this activity stays open.
				if (adapter.isSpecialElement(position)) {
					Intent intent = adapter.getSpecialIntent();
					if (intent != null) {
						startActivity(intent);
					}
				} else {
					returnDrawing((String) adapter.getItem(position), false);
				}
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.isSpecialElement(position)) {
					// Returning false leaves the long press unconsumed, so special tiles never get
					// the options dialog.
					return false;
				}
				showDrawingOptions((String) adapter.getItem(position));
				return true;
			}
		});
	}

	/**
	 * The thumbnails in dir with the given ending, by name or by change date.
	 */
	public static List<String> listThumbs(File dir, final String ext, final GalleryAdapter.Sort sortBy, final boolean ascending) {
		List<File> files = new ArrayList<File>();
		// listFiles gives null when dir is not a directory or cannot be read; that yields an empty
		// list rather than an error.
		File[] all = dir.listFiles();
		if (all != null) {
			for (File file : all) {
				if (file.isFile() && file.getName().endsWith(ext)) {
					files.add(file);
				}
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int result = sortBy == GalleryAdapter.Sort.NAME ? a.getName().compareToIgnoreCase(b.getName()) : Long.compare(a.lastModified(), b.lastModified());
				// Negating flips the order: by name, ascending puts "a.smt" before "B.smt", and
				// descending puts it after.
				return ascending ? result : -result;
			}
		});
		List<String> thumbs = new ArrayList<String>();
		for (File file : files) {
			thumbs.add(file.getAbsolutePath());
		}
		return thumbs;
	}

	/**
	 * The drawing that belongs to a thumbnail: the same path ending in ".svg".
	 */
	public static String getDrawingForThumb(String thumb) {
		// "/g/sketch.smt" becomes "/g/sketch.svg"; only the part after the last dot is replaced,
		// so "a.b.smt" gives "a.b.svg".
		return thumb.substring(0, thumb.lastIndexOf('.')) + ".svg";
	}

	protected void showDrawingOptions(final String thumb) {
		new MaterialDialog.Builder(this)
				.title(GalleryAdapter.getDisplayNameForThumb(thumb))
				.items(R.array.galleryOptions)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						// which is the row of the galleryOptions array: 0 opens the drawing, 1
						// adds it to the current one, 2 deletes it.
						switch (which) {
						case 0:
							returnDrawing(thumb, false);
							break;
						case 1:
							returnDrawing(thumb, true);
							break;
						case 2:
							// The drawing goes first, then its thumbnail, then the tile is dropped
							// and the grid redrawn; the tile goes even if a delete returns false.
							new File(getDrawingForThumb(thumb)).delete();
							new File(thumb).delete();
							adapter.removeObject(thumb);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}).show();
	}

	protected void returnDrawing(String thumb, boolean into) {
		Intent result = new Intent();
		// The caller tells opening from adding by which extra key is present; the value is always
		// the .svg path.
		result.putExtra(into ? RESULT_LOAD_INTO : RESULT_LOAD, getDrawingForThumb(thumb));
		setResult(RESULT_OK, result);
		finish();
	}
}
