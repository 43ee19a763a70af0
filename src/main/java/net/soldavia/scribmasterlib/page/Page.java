/*
 * Holds one page's layer list and active layer together with its view matrix, a saved copy of that
 * matrix for restoring a zoom, a reference document matrix and rotation, and a flag for extra
 * loaded content. getBounds combines the non-empty bounds of all layers, each widened by its
 * group's inset.
 */
package net.soldavia.scribmasterlib.page;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.List;

/**
 * Represents a page.
 */
public class Page {
	protected List<Layer> layers = null;
	protected Layer activeLayer = null;	
	protected Matrix matrix = new Matrix();
	protected Matrix savedZoomMatrix = new Matrix();
	protected Matrix refDocumentMatrix = null;
	protected int refRotation = 0;
	protected boolean additionalContentLoaded = false;


	public Matrix getRefDocumentMatrix() {
		return refDocumentMatrix;
	}

	public void setRefDocumentMatrix(Matrix refDocumentMatrix) {
		this.refDocumentMatrix = refDocumentMatrix;
	}

	public int getRefRotation() {
		return refRotation;
	}

	public void setRefRotation(int refRotation) {
		this.refRotation = refRotation;
	}

	public boolean isAdditionalContentLoaded() {
		return additionalContentLoaded;
	}

	public void setAdditionalContentLoaded(boolean additionalContentLoaded) {
		this.additionalContentLoaded = additionalContentLoaded;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	public void saveZoomMatrix() {
		// Copies in both directions, so later changes to the current matrix leave the saved one
		// intact.
		savedZoomMatrix = new Matrix(matrix);
	}

	public Matrix getSavedZoomMatrix() {
		return savedZoomMatrix;
	}

	public void loadSavedZoomMatrix() {
		matrix = new Matrix(savedZoomMatrix);
	}
	

	public Layer getActiveLayer() {
		return activeLayer;
	}

	public List<Layer> getLayers() {
		return layers;
	}

	public void setActiveLayer(Layer activeLayer) {
		this.activeLayer = activeLayer;
	}

	public void setLayers(List<Layer> layers) {
		this.layers = layers;
	}

	public void setIsActive(boolean b) {
		// Passes the page's active state to every layer's group.
		for (Layer layer : layers) {
			layer.getDrawableObjects().setOnActivePage(b);
		}
	}

	public RectF getBounds() {
		RectF bounds = new RectF();
		for (Layer l : layers) {
			RectF currentBounds = l.getDrawableObjects().getBounds();
			// Empty layers are skipped; a negative inset widens each side: (10,10,50,50) with
			// inset 2 becomes (8,8,52,52).
			if (!currentBounds.isEmpty()) {
				float boundsInset = l.getDrawableObjects().getBoundsInset();
				currentBounds.inset(-boundsInset, -boundsInset);
				bounds.union(currentBounds);
			}
		}
		return bounds;
	}

	
}
