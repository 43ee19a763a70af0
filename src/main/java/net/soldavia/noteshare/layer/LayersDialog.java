/*
 * Wraps an AlertDialog that lists a LayerContainer's layers through a LayerAdapter. It also offers
 * buttons for a new layer, an image layer from the gallery, select-all and OK. The constructor
 * inflates the layout, wires every button and passes the dialog itself to the adapter, so redraw
 * callbacks from rows and from this dialog name the same owner. The dialog object itself serves as
 * the new-layer button's listener, and show, dismiss and isShowing delegate to the wrapped
 * AlertDialog.
 */
package net.soldavia.noteshare.layer;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import java.io.IOException;

import net.soldavia.noteshare.R;
import net.soldavia.scribmasterlib.SpecialEventListener;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.LayerContainer;

public class LayersDialog implements OnClickListener {
	AlertDialog dialog;

	LayerContainer layerContainer = null;

	LayerAdapter layerAdapter = null;
	
	OnActiveLayerListener listener = null;
	
	OnRedrawListener redrawListener = null;
	
	OnImageFromGalleryListener imageListener = null;
	
	SpecialEventListener specialListener = null;
	
	View selectAll = null;
	Context context;

	/**
	 * onLayerError is called when creating a new layer throws, after the dialog has been
	 * dismissed.
	 */
	public interface OnActiveLayerListener {
		public void onActiveLayer(Layer layer);
		public void onLayerError(Throwable t);
	}
	
	public interface OnRedrawListener {
		public void onRedraw(LayersDialog dialog);
	}
	
	public interface OnImageFromGalleryListener {
		public void OnImageFromGallery();
	}

	/**
	 * scale is passed on for the layer previews.
	 */
	public LayersDialog(final LayerContainer layerContainer, final Context context,
			final OnActiveLayerListener listener, final OnRedrawListener redrawListener, final OnImageFromGalleryListener imageListener, float scale,
			final SpecialEventListener specialListener) {
		this.layerContainer = layerContainer;
		this.context = context;
		this.listener = listener;
		this.redrawListener = redrawListener;
		this.imageListener = imageListener;
		this.specialListener = specialListener;
		View dialogView = LayoutInflater.from(context).inflate(R.layout.layers, null);
		ListView lv = (ListView) dialogView.findViewById(R.id.layersListView);
		layerAdapter = new LayerAdapter(context, layerContainer,
				redrawListener, listener, this, scale, specialListener);
		lv.setAdapter(layerAdapter);
		
		dialogView.findViewById(R.id.newLayerButton).setOnClickListener(this);
		dialogView.findViewById(R.id.imageLayerButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageListener.OnImageFromGallery();
			}
		});
		
		selectAll = dialogView.findViewById(R.id.selectAllButton);
		// Captured because inside the anonymous listeners below, this refers to the listener, not
		// the dialog.
		final LayersDialog layersdialog = this;
		selectAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Selects everything, repaints, tells the listener objects are selected, then
				// closes the dialog.
				layerContainer.selectAll();
				redrawListener.onRedraw(layersdialog);
				LayersDialog.this.specialListener.onObjectsSelected();
				dismiss();
			}
		});

		// Created before the OK listener is attached; that listener reads this field when clicked.
		dialog = new AlertDialog.Builder(context).create();
		dialogView.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				redrawListener.onRedraw(layersdialog);
			}
		});

		// Zero spacing on all four sides so the inflated layout fills the dialog.
		dialog.setView(dialogView, 0, 0, 0, 0);

	}
	
	public Layer getActiveLayer() {
		return layerContainer.getActiveLayer();
	}

	public void refresh() {
		if (layerAdapter != null) {
			layerAdapter.notifyDataSetChanged();
		}
	}
	
    public View getViewToAlignToolTip() {
        return dialog.findViewById(R.id.layersListView);
    }
	
	public AlertDialog getDialog() {
		return dialog;
	}

	/**
	 * Handles only the new-layer button. If creation throws, the dialog closes, the error goes to
	 * onLayerError, and nothing else happens. Otherwise the new layer is reported as active, set
	 * active again through the adapter (failure there is only printed), and the rows are rebuilt.
	 */
	@Override
	public void onClick(View v) {
		Layer layer;
		try {
			layer = layerContainer.createAndActivateLayer(layerContainer.getNextLayerName());
		} catch (IOException e) {
			dialog.dismiss();
			listener.onLayerError(e);
			return;
		}
		listener.onActiveLayer(layer);
		try {
			layerAdapter.setActiveLayer(layer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		layerAdapter.notifyDataSetChanged();
	}

	/**
	 * Show dialog 
	 */
	public void show() {
		dialog.show();
	}

	/**
	 * Dismiss dialog from caller
	 */
	public void dismiss() {
		dialog.dismiss();		
	}

	/**
	 * Check whether dialog is showing
	 * @return true if dialog is showing
	 */
	public boolean isShowing() {
		return dialog.isShowing();
	}

}
