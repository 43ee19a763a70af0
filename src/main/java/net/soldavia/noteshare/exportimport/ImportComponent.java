/*
 * Loads a drawing into the DrawView on a new background thread and reports the outcome on the main
 * thread. Each method calls listener.onShowWaiting before starting its thread, and the worker then
 * posts the end-of-work runnable through a main-looper Handler. On failure, an error toast is
 * posted first, and because the Handler runs posts in order it appears before the waiting state
 * ends. The DrawView load and viewport calls themselves run on the worker thread.
 */
package net.soldavia.noteshare.exportimport;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.soldavia.noteshare.R;
import net.soldavia.noteshare.gallery.GalleryActivity;
import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.SpecialEventListener;

public class ImportComponent {

	protected DrawView drawView;
	protected Context context;
	public static final String TAG = "ImportComponent";
	
	public ImportComponent(DrawView drawView, Context context) {
		super();
		this.drawView = drawView;
		this.context = context;
	}

	public void asyncLoadSVGFromResource(final Activity parentActivity,
			final SpecialEventListener listener,
			final int resource, final RectF viewport, final boolean noautosave, final boolean loadInto) {
		// Bound to the main looper, so posted runnables run on the UI thread whichever thread
		// calls this method.
		final Handler handler = new Handler(Looper.getMainLooper());

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					
					drawView.loadSVGFromResource(context, context
							.getResources(), resource, loadInto);
					// A given viewport restores a saved view; without one the drawing is centered
					// and scaled to fit.
					if (viewport!=null){
						drawView.setViewportTo(viewport);	
					}else{
						drawView.centerAndScaleImage(true, true);
					}
					
				} catch (IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									context,
									context.getString(R.string.error),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				// Runs after success or after an IOException. Autosave is turned off and the stack
				// repainted only when noautosave is true; otherwise nothing is repainted here.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCancelWaiting();
						if (noautosave==true){
							drawView.getLoadSaveComponent().setNoAutosaveInThisSession(noautosave);
							drawView.repaintDrawingStack(true);
						}
					}
				});
			}
		};

		listener.onShowWaiting();
		new Thread(runnable).start();
	}
	
	public void asyncLoadSMFile(final Activity parentActivity,
			final SpecialEventListener listener,
			final String imgStringTemp,
			final boolean loadSVGInto,
			final boolean centerAndScaleAfter) {
		String imgString=imgStringTemp;
		// Relative names resolve against the gallery directory, e.g. "note.svg" ->
		// "<gallery>/note.svg"; absolute paths pass unchanged.
		if (!imgString.startsWith(File.separator)){
			String dir=GalleryActivity.getGalleryDir(parentActivity);
			imgString = dir + File.separator + imgString;
		}
		final File file=new File(imgString);
		// A missing file is only logged; loading is still attempted and its failure goes through
		// the worker's catch.
		if (!file.exists()){
			Log.i(TAG, "notfound:"+imgString);
		}

		try{
			final Handler handler = new Handler(Looper.getMainLooper());
			final Context appContext=context;
			final String filePath=imgString;

			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						drawView.loadImage(Uri.fromFile(file), appContext, loadSVGInto);
						if (centerAndScaleAfter==true){
							drawView.centerAndScaleImage(false, true);
						}
					} catch (Throwable e) {
						Log.e(TAG, "error during import:",
								e);
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										appContext,
										appContext.getString(R.string.error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Runs whether loading succeeded or not, so lastFilename is set to the
					// attempted path and the stack is repainted in both cases.
					handler.post(new Runnable() {
						@Override
						public void run() {
							drawView.setLastFilename(filePath);
							listener.onCancelWaiting();
							drawView.repaintDrawingStack(true);
						}
					});

				}
			};

			// The waiting state is shown before the thread starts, so the posted onCancelWaiting
			// always follows it.
			listener.onShowWaiting();
			new Thread(runnable).start();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
