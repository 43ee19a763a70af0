/*
 * Builds one list row per layer of a shared LayerContainer, topmost layer first. Each row shows a
 * preview bitmap, the layer name, an opacity bar, a visibility toggle and buttons to move, remove,
 * merge or copy the layer. Every row action changes the container directly. It then calls
 * notifyDataSetChanged or notifyDataSetInvalidated so the rows are rebuilt from the container's
 * new state. It also passes the owning LayersDialog to the redraw listener so the page can
 * repaint.
 */
package net.soldavia.noteshare.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import net.soldavia.noteshare.R;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.LayerContainer;

public class LayerAdapter extends ArrayAdapter<Layer> {

	/**
	 * Shared with LayersDialog; each getView reads layers, order and the active layer from here,
	 * so rows reflect whatever the handlers last changed.
	 */
	LayerContainer layerContainer;

	Context context;

	/**
	 * Passed unchanged to drawPreview when painting each row's thumbnail.
	 */
	float scale;

	SpecialEventListener specialListener;

	LayersDialog.OnActiveLayerListener activeListener;

	LayersDialog.OnRedrawListener listener;

	LayersDialog dialog;

	public LayerAdapter(Context context, LayerContainer layerContainer,
			LayersDialog.OnRedrawListener listener, LayersDialog.OnActiveLayerListener activeListener,
			LayersDialog dialog, float scale,
			SpecialEventListener specialListener) {
		// The row count comes from the list handed to ArrayAdapter here, while getView fetches
		// layers from the container by index, so both must describe the same layers.
		super(context, R.layout.layerrow, layerContainer.getLayers());
		this.layerContainer = layerContainer;

		this.context = context;
		this.listener = listener;
		this.activeListener = activeListener;
		this.dialog = dialog;
		this.scale = scale;
		this.specialListener = specialListener;
	}

	public Layer getActiveLayer() {
		return layerContainer.getActiveLayer();
	}

	public void setActiveLayer(Layer layer) throws IOException {
		layerContainer.setActiveLayer(layer);
	}

	/**
	 * Ignores convertView and inflates a fresh row on every call, so each anonymous listener below
	 * binds only to this row's layer.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// rows are listed in reverse order, topmost layer first
		final int newpos = layerContainer.size() - 1 - position;
		// With 3 layers, position 0 maps to index 2 and position 2 to index 0.
		final Layer layer = layerContainer.getLayerAt(newpos);

		View rowView = inflater.inflate(R.layout.layerrow, parent, false);

		rowView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Looks the layer up again by index at click time; invalidating the data set
				// rebuilds every row so the highlight moves to the new active layer.
				activeListener.onActiveLayer(layerContainer.getLayerAt(newpos));
				notifyDataSetInvalidated();
			}
		});

		// Reference comparison: the row is highlighted only if it holds the very object the
		// container reports as active.
		if (layer == layerContainer.getActiveLayer()) {
			rowView.setBackgroundColor(context.getResources().getColor(
					R.color.dialog_selected));
		} else {
			rowView.setBackgroundColor(context.getResources().getColor(
					R.color.color_lightgray));
		}

		TextView nameEditText = (TextView) rowView
				.findViewById(R.id.layerName);
		nameEditText.setText(layer.getName());

		final ImageButton visibleButton = (ImageButton) rowView
				.findViewById(R.id.visibleButton);

		SeekBar bar = (SeekBar) rowView.findViewById(R.id.opacityBar);

		final ImageView preview = (ImageView) rowView
				.findViewById(R.id.previewImage);

		try {
			// Square thumbnail whose side comes from one dimension resource; the layer's drawable
			// objects are painted into it at the dialog's scale.
			Bitmap bitmap = Bitmap.createBitmap(context.getResources()
					.getDimensionPixelSize(R.dimen.layerpreview_width_height),
					context.getResources().getDimensionPixelSize(
							R.dimen.layerpreview_width_height),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			layer.getDrawableObjects().drawPreview(canvas, scale);
			preview.setImageBitmap(bitmap);

			// Alpha uses the 0–255 range, matching the seek bar maximum set below.
			preview.setAlpha(layer.getAlpha());
			bar.setMax(255);
			bar.setProgress(layer.getAlpha());

			// While dragging, only the container's alpha and the preview change; the full row
			// refresh and page redraw wait until the finger is lifted.
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					notifyDataSetChanged();
					listener.onRedraw(dialog);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					layerContainer.setAlpha(layer, progress);
					preview.setAlpha(progress);
					preview.invalidate();
				}

			});
		} catch (Throwable e) {
			specialListener.onOutOfMemory();
		}

		if (!layer.isVisible()) {
			visibleButton.setImageDrawable(context.getResources().getDrawable(
					R.drawable.small_invisible));
		} else {
			visibleButton.setImageDrawable(context.getResources().getDrawable(
					R.drawable.small_visible));
		}

		visibleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips visibility first, then picks the icon from the new state, so the icon
				// always matches the layer after the click.
				layer.setVisible(!layer.isVisible());
				if (!layer.isVisible()) {
					visibleButton.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.small_invisible));
				} else {
					visibleButton.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.small_visible));
				}
				listener.onRedraw(dialog);
			}
		});

		ImageButton removeButton = (ImageButton) rowView
				.findViewById(R.id.removeButton);

		ImageButton upButton = (ImageButton) rowView.findViewById(R.id.upButton);
		ImageButton downButton = (ImageButton) rowView
				.findViewById(R.id.downButton);
		ImageButton mergeDownButton = (ImageButton) rowView
				.findViewById(R.id.mergedownButton);
		ImageButton copyLayerButton = (ImageButton) rowView
				.findViewById(R.id.copyLayerButton);

		downButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// An IOException from reordering is reported through onOutOfMemory; the rows
					// are refreshed and the page redrawn either way.
					layerContainer.layerDown(layer);
				} catch (IOException e) {
					specialListener.onOutOfMemory();
				}
				notifyDataSetChanged();
				listener.onRedraw(dialog);
			}
		});

		upButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					layerContainer.layerUp(layer);
				} catch (IOException e) {
					specialListener.onOutOfMemory();
				}
				notifyDataSetChanged();
				listener.onRedraw(dialog);
			}
		});

		removeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The container decides which layer becomes active after removal, and that choice
				// is forwarded to the active-layer listener.
				layerContainer.remove(layer);
				activeListener.onActiveLayer(layerContainer.getActiveLayer());
				notifyDataSetChanged();
				listener.onRedraw(dialog);
			}
		});

		mergeDownButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A failed merge is only printed; the active layer, rows and page are still
					// refreshed afterwards.
					layerContainer.mergeLayer(layer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				activeListener.onActiveLayer(layerContainer.getActiveLayer());
				notifyDataSetChanged();
				listener.onRedraw(dialog);
			}
		});

		copyLayerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Same sequence as merge: copy, report the container's active layer, rebuild
					// rows, redraw.
					layerContainer.copyLayer(layer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				activeListener.onActiveLayer(layerContainer.getActiveLayer());
				notifyDataSetChanged();
				listener.onRedraw(dialog);
			}
		});

		return rowView;
	}

}
