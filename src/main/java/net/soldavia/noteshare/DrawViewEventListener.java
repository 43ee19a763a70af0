/*
 * Receives drawing, zoom and error callbacks from the DrawView and forwards them to the main
 * activity, toasts, dialogs and the zoom preview. Dragging or zooming shows the zoom view, info
 * text and reset button. The preview image is rendered on a background thread and shown through
 * runOnUI. stillZooming decides whether a finished render fades the overlays back in, and
 * calculatingZoomImage keeps renders from overlapping. zoomViewDirty, set when an object is added,
 * decides whether the drawing is exported again or the cached bitmap is reused.
 */
package net.soldavia.noteshare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;

import net.soldavia.noteshare.dialogs.DialogsBuilder;
import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.ZoomView;

/**
 * handles general events and actions. forwards the communication
 * from the views to the corresponding actions.
 */
public class DrawViewEventListener implements MainConstants,
		SpecialEventListener {

	private static String TAG = DrawViewEventListener.class.getCanonicalName();

	private Context context;
	private MainActivityInterface mainActivity;
	private DrawView drawView;
	private ZoomView zoomView;
	private TextView infoText;
	private View resetZoomButton;

	/**
	 * Pixel size of the zoom window, read once from resources on the first drag or zoom; while it
	 * is zero, createZoomImage renders nothing.
	 */
	private int zoomWindowDim = 0;

	private boolean calculatingZoomImage = false;
	private boolean stillZooming = false;
	private boolean zoomViewDirty = true; // true if the zoom view has to be
											// recreated for the next zoom

	public DrawViewEventListener(Context ctx,
			MainActivityInterface mainActivity, DrawView drawView,
			ZoomView zoomView, TextView infoText, View resetZoomButton) {
		this.context = ctx;
		this.mainActivity = mainActivity;
		this.drawView = drawView;
		this.zoomView = zoomView;
		this.infoText = infoText;
		this.resetZoomButton = resetZoomButton;
	}

	@Override
	public void onShowWaiting() {
		mainActivity.startThrobbler(false);
	}

	@Override
	public void onCancelWaiting() {
		// Failures while stopping the progress indicator are swallowed, so ending a wait never
		// throws.
		try {
			mainActivity.stopThrobbler();
		} catch (Throwable t) {
		}
	}

	@Override
	public void onOutOfMemory(OutOfMemoryError ex) {
		Log.e(TAG, "Error occured: ", ex);
		onOutOfMemory();
	}

	@Override
	public void onOutOfMemory() {
		// Frees what can be dropped (empty layers, redo history, view resources and the app
		// clipboard), then requests garbage collection; any failure here is ignored so the user
		// still gets the message.
		try {
			drawView.getLayerContainer().removeEmptyLayers();
			drawView.clearRedoStacks();
			drawView.freeRessources();
			mainActivity.getAppClipboard().clear();
			System.gc();
		} catch (Throwable th) {
			// tried our best
		}
		mainActivity.runOnUI(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.msg_outofmemory, Toast.LENGTH_SHORT)
						.show();
				Log.e(TAG, "out of memory.");
			}
		});
	}

	@Override
	public void onException(Throwable th) {
		Log.e(TAG, "Exception: ", th);
		// Only an out-of-memory error takes the out-of-memory path, which clears redo stacks and
		// the clipboard. Any other exception shows the error message.
		if (th instanceof OutOfMemoryError) {
			onOutOfMemory();
		} else {
			onGenericError(th);
		}
	}

	@Override
	public void onStartDragOrZoom() {
		fadeIn();
		// Gives the zoom view its own size and the full drawing view size before the preview is
		// rendered.
		zoomView.setZoomViewSize(context.getResources().getDimensionPixelSize(
				R.dimen.zoomviewsize));
		zoomView.setScreenSize(new Rect(0, 0, drawView.getWidth(), drawView
				.getHeight()));
		if (this.zoomWindowDim == 0) {
			this.zoomWindowDim = context.getResources().getDimensionPixelSize(
					R.dimen.zoomviewsize);
		}
		stillZooming = true;
		createZoomImage();

	}

	@Override
	public void onStopDragOrZoom() {
		fadeOut();
		stillZooming = false;
	}

	@Override
	public void onZoom(float zoom) {

		fadeIn();

		stillZooming = true;
		// Shows the factor as a percentage with two decimals; for example, 1.5 becomes "Zoom:
		// 150.00%".
		mainActivity.setZoomInfo("Zoom: "
				+ String.format("%.2f", zoom * 100) + "%");
		zoomView.setZoomMatrix(drawView.getZoomMatrix());
		zoomView.invalidate();

	}

	@Override
	public void onFingersUp() {

	}

	@Override
	public void onCopy() {
		Toast.makeText(context, context.getString(R.string.msg_copy),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPaste() {
		Toast.makeText(context, context.getString(R.string.msg_paste),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void switchToSelectionMode(boolean showPopup) {
		mainActivity.startSelectionMode();
		drawView.setShowManipulationPoints(showPopup);
	}

	@Override
	public void onGenericError(Throwable exception) {

		mainActivity.runOnUI(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT)
						.show();

			}
		});
		// The error toast is always shown, but logging happens only for an exception that has a
		// message.
		if (exception != null && exception.getMessage() != null) {
			Log.e(TAG, "Generic error:", exception);
		}
	}

	@Override
	public void onNewColor(int color) {
		mainActivity.onNewColor(color);
	}

	@Override
	public void redrawAll() {
		drawView.repaintDrawingStack(true);
	}

	@Override
	public void onPlaceText(final float x, final float y) {
		// Asks for the text in an empty input dialog and places it at the tapped point with the
		// fixed TEXTSIZE once the user confirms.
		new DialogsBuilder(context, mainActivity.getPrefs())
				.getEnterTextDialog("",
						new MaterialDialog.InputCallback() {

							@Override
							public void onInput(
									@NonNull MaterialDialog dialog,
									CharSequence input) {
								String text = input.toString();
								drawView.placeText(text, TEXTSIZE, x, y);

							}
						}).show();

	}

	@Override
	public void onObjectsSelected() {
		drawView.setFormMode(DrawingConstants.FormMode.SELECTION);
		mainActivity.visualizeSelectionMode();
	}

	@Override
	public void onPenDetected() {

	}

	@Override
	public void onObjectAddedToDrawing() {
		zoomViewDirty = true;
	}

	protected void createZoomImage() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Returns at once while an earlier render is still running or before the window
				// size is known; the flag is cleared in finally so a failed export does not block
				// later renders.
				if (calculatingZoomImage || zoomWindowDim == 0) {
					return;
				}
				try {
					calculatingZoomImage = true;
					// The drawing is exported into the zoom bitmap only after something was added;
					// otherwise the cached bitmap is shown again.
					if (zoomViewDirty) {

						Matrix matrix = drawView.exportDrawing(
								zoomView.getZoomBitmap(),false, true);
						zoomView.setDisplayDrawingMatrix(matrix);
						zoomViewDirty=false;
					}
					showZoomImage();
				} catch (IOException e) {
					Log.e(TAG, "error while creating zoom view: ", e);
				} finally {
					calculatingZoomImage = false;
				}
			}

		}).start();
	}

	protected void showZoomImage() {
		mainActivity.runOnUI(new Runnable() {

			@Override
			public void run() {

				// Fades the overlays in only while the gesture is still going, so a render that
				// finishes after the fingers lift does not bring them back.
				if (stillZooming) {
					fadeIn();
				}
				zoomView.invalidate();
			}
		});

	}

	public void fadeIn() {
		fadeIn(zoomView);
		fadeIn(infoText);
		fadeIn(resetZoomButton);
	}

	public void fadeOut() {
		fadeOut(zoomView);
		fadeOut(infoText);
		fadeOut(resetZoomButton);
	}

	public void fadeIn(final View v) {
		// Cancels any running fade-out before forcing the view visible and opaque, so a quick
		// restart of the gesture is not undone by the old animation.
		v.clearAnimation();
		v.animate().cancel();
		v.setVisibility(View.VISIBLE);
		v.setAlpha(1);
	}

	public void fadeOut(final View v) {
		v.clearAnimation();
		v.setAlpha(1);
		v.setVisibility(View.VISIBLE);
		// Fades to transparent over 1200 ms, then hides the view and restores full alpha for the
		// next fadeIn.
		v.animate().setDuration(1200).alpha(0).setListener(
				new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						v.setVisibility(View.GONE);
						v.setAlpha(1);
					}
				});
	}

	@Override
	public void onDocumentTitleChanged() {
		mainActivity.onDocumentLoaded(drawView.getLoadSaveComponent()
				.getLastFileName());
	}
}
