/*
 * Keeps the layers of a drawing in stacking order (index 0 lowest, last highest), one active
 * layer, a list of selected nodes, and four canvas-sized bitmaps. The bitmaps come from the
 * factory and are allocated lazily by createBitmapsIfNecessary, which runs after layers are
 * created, activated, added or moved. getBitmapForLayerPosition sends the active layer to the
 * drawing bitmap, layers below it to the bottom bitmap and layers above it to the top bitmap.
 * Selection edits become commands run on the active layer's group. The Collection methods pass
 * through to the list, but remove keeps at least one layer.
 */
package net.soldavia.scribmasterlib.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.soldavia.scribmasterlib.BackgroundBitmapFactory;
import net.soldavia.scribmasterlib.commands.Command;
import net.soldavia.scribmasterlib.commands.RemoveCommand;
import net.soldavia.scribmasterlib.commands.TransformCommand;
import net.soldavia.scribmasterlib.filter.SmoothFilter;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGText;

public class LayerContainer implements Collection<Layer> {
	protected static final String TAG = LayerContainer.class.getName();
	public static final String LAYER_PREFIX = "Layer ";
	/**
	 * Replaced by init and setLayers; list order is stacking order, and any layer-removing method
	 * here that drops the active layer makes the last (topmost) one active.
	 */
	protected List<Layer> layers = null;
	/**
	 * Insertion order, duplicates allowed: addSelected and selectAll add without checking
	 * membership.
	 */
	private ArrayList<Node> selectedNodes;
	/**
	 * Target of every command and of selectAll, through getDrawableObjectsContainer.
	 */
	protected Layer activeLayer = null;
	protected String firstLayerName = "Main Layer";
	protected int backgroundColor = Color.TRANSPARENT;
	/**
	 * Each of these four is made by a separate createCanvasBitmap call; tempBitmap is not tied to
	 * any layer position here.
	 */
	protected Bitmap drawingBitmap = null;
	protected Bitmap bottomBitmap = null;
	protected Bitmap topBitmap = null;
	protected Bitmap tempBitmap = null;
	protected BackgroundBitmapFactory bitmapFactory;
	
	public LayerContainer(BackgroundBitmapFactory bitmapFactory) throws IOException {
		this.bitmapFactory = bitmapFactory;
		// The factory is stored first because init only creates bitmaps when one is set.
		init();
	}

	public Bitmap getTempBitmap() {
		return tempBitmap;
	}

	public ArrayList<Node> getSelected() {
		return selectedNodes;
	}

	public void setTempBitmap(Bitmap tempBitmap) {
		this.tempBitmap = tempBitmap;
	}

	public void init() throws IOException {
		// Calling init again drops all layers and the selection; the first layer takes its name
		// from getFirstLayerName now, so a later setFirstLayerName does not rename it.
		this.layers = Collections.synchronizedList(new ArrayList<Layer>());
		selectedNodes = new ArrayList<Node>();
		createAndActivateLayer(getFirstLayerName());
		if (bitmapFactory != null) {
			createBitmapsIfNecessary();
		}
	}
	/**
	 * selection
	 */

	/**
	 * checks if the specified node is contained in the current selection.
	 * 
	 * @param n
	 * @return true if selected
	 */
	public boolean isSelected(Node n) {
		return selectedNodes.contains(n);
	}

	/**
	 * returns the a selected text, or null if none.
	 * 
	 * @return
	 */
	public SVGText getSelectedText() {
		// Returns the first SVGText in selection order, even when several are selected.
		SVGText result = null;
		for (Node n : selectedNodes) {
			if (n instanceof SVGText) {
				result = (SVGText) n;
				break;
			}
		}
		return result;
	}

	public boolean selectionContainsPath() {
		boolean result = false;
		for (Node n : selectedNodes) {
			if (n instanceof SVGPath) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * removes all elements from selection
	 */
	public void deselectAll() {
		selectedNodes.clear();
	}

	/**
	 * adds the nodes to the selection
	 * 
	 * @param n
	 */
	public void addSelected(Node n) {
		selectedNodes.add(n);
	}

	public void selectAll() {
		// The selection is not cleared first, so nodes already selected end up listed twice.
		SVGGroup group = getDrawableObjectsContainer();
		for (Node node : group) {
			selectedNodes.add(node);
		}
	}


	public void simplifySelected(Matrix invertedDocumentMatrix) {
		try {
			// Each selected path is smoothed in place with a fresh filter and other node types are
			// skipped; a throwable stops the remaining paths and is only logged.
			for (Node n : selectedNodes) {
				if (n instanceof SVGPath) {
					SVGPath path = (SVGPath) n;
					SmoothFilter filter = new SmoothFilter();
					filter.filter(path.getPath(), invertedDocumentMatrix);
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Exception during simplify", t);
		}
	}

	public boolean isImageEmpty() {
		// True only when every layer's group reports an empty image, and also when there are no
		// layers.
		for (Layer l : this) {
			if (!l.getDrawableObjects().isImageEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * removes the specified node from the selection
	 * 
	 * @param n
	 */
	public void removeFromSelected(Node n) {
		// Removes only the first occurrence, so a duplicate entry stays selected.
		int index = selectedNodes.indexOf(n);
		selectedNodes.remove(index);
	}

	/**
	 * deletes all elements of the selection via a remove command
	 */
	public void deleteSelected() {
		// The copy keeps the command's node list independent of later selection changes.
		RemoveCommand removeCmd = new RemoveCommand(new ArrayList<Node>(selectedNodes));
		addAndExecuteCommand(removeCmd);
	}

	/**
	 * erases contents of all bitmaps
	 */
	public void deleteBitmapContents() {
		if (drawingBitmap != null) {
			drawingBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (topBitmap != null) {
			topBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (bottomBitmap != null) {
			bottomBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (tempBitmap != null) {
			tempBitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * erases contents of the drawing bitmap
	 */
	public void deleteDrawingBitmap() {
		if (drawingBitmap != null) {
			drawingBitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Rotates the elements in the current selection 90 degrees clockwise
	 */
	public void rotateSelected() {
		rotateSelected(90);
	}

	/**
	 * rotates the selection;
	 * 
	 * @param deg
	 *            degrees
	 */
	public void rotateSelected(float deg) {
		// An empty RectF is replaced by the first non-empty union, so the pivot is the centre of
		// the combined bounds: nodes at (0,0,100,50) and (200,0,300,50) give (0,0,300,50) and
		// pivot (150,25). An empty selection pivots at (0,0).
		RectF selectedBounds = new RectF();
		for (Node n : selectedNodes) {
			selectedBounds.union(n.getBounds());
		}
		float cx = selectedBounds.centerX();
		float cy = selectedBounds.centerY();
		Matrix rotatedMatrix = new Matrix();
		rotatedMatrix.setRotate(deg, cx, cy);
		// The live selection list is passed, not a copy.
		TransformCommand cmd = new TransformCommand(selectedNodes,
				rotatedMatrix, true, false);
		addAndExecuteCommand(cmd);
		cmd.transformPathWithMatrixAfterTouchUp();

	}

	/**
	 * Functions to modify layers
	 */

	public String getFirstLayerName() {
		return firstLayerName;
	}

	public void setFirstLayerName(String firstLayerName) {
		this.firstLayerName = firstLayerName;
	}

	public List<Layer> getLayers() {
		return layers;
	}

	public void removeLayer(Layer currentlyActiveLayer) {
		// A single layer is never removed; if the removed layer was active, the topmost remaining
		// layer becomes active.
		if (layers.size() > 1) {
			layers.remove(currentlyActiveLayer);
			if (currentlyActiveLayer == activeLayer) {
				activeLayer = layers.get(layers.size()-1);
			}
		}
		
	}

	public void setLayers(List<Layer> layers) {
		this.layers = layers;
	}

	public Layer getActiveLayer() {
		return activeLayer;
	}

	public void layerDown(Layer currentlyActiveLayer) throws IOException {
		// Moves the layer one step down: [A,B,C] with C gives [A,C,B]. A layer already at index 0,
		// or absent (index -1), stays put.
		int index = this.layers.indexOf(currentlyActiveLayer);
		if (index > 0) {
			this.layers.remove(index);
			this.layers.add(index - 1, currentlyActiveLayer);
		}
		// Only allocates bitmaps that are missing; nothing is redrawn.
		createBitmapsIfNecessary();
	}

	public void layerUp(Layer currentlyActiveLayer) throws IOException {
		int index = this.layers.indexOf(currentlyActiveLayer);
		// Moves the layer one step up: [A,B,C] with A gives [B,A,C]; the topmost layer stays put.
		if (index < this.layers.size() - 1) {
			this.layers.remove(index);
			this.layers.add(index + 1, currentlyActiveLayer);
		}
		createBitmapsIfNecessary();
	}

	/**
	 * erases contents of temp bitmap
	 */
	public void clearTempBitmap() {
		if (tempBitmap != null) {
			tempBitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * erases contents of drawingBitmap
	 */
	public void clearDrawingBitmap() {
		if (drawingBitmap != null) {
			drawingBitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * sets the factory that provides the background bitmaps; recreates bitmaps
	 * if dimensions differ, otherwise erases them.
	 * 
	 * @param f
	 * @throws IOException
	 */

	public void resetBitmapAndFactory(BackgroundBitmapFactory f)
			throws IOException {
		this.bitmapFactory = f;
		// Different dimensions drop the old bitmaps and allocate new ones from the new factory;
		// same dimensions reuse them, cleared to transparent.
		if (bitmapFactory.areDimensionsDifferent(drawingBitmap)) {
			recycleBitmaps();
			createBitmapsIfNecessary();
		} else {
			Canvas c = new Canvas();
			if (drawingBitmap != null) {
				eraseBitmap(c, drawingBitmap);
			}
			if (topBitmap != null) {
				eraseBitmap(c, topBitmap);
			}
			if (bottomBitmap != null) {
				eraseBitmap(c, bottomBitmap);
			}
			if (tempBitmap != null) {
				eraseBitmap(c, tempBitmap);
			}
		}
	}

	private void eraseBitmap(Canvas c, Bitmap bitmap) {
		bitmap.eraseColor(Color.TRANSPARENT);
	}

	/**
	 * erases contents of all bitmaps
	 */
	public void clearBitmaps() {

		if (drawingBitmap != null) {
			drawingBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (bottomBitmap != null) {
			bottomBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (topBitmap != null) {
			topBitmap.eraseColor(Color.TRANSPARENT);
		}
		if (tempBitmap != null) {
			tempBitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * creates the bitmaps from factory, if they do not exist and a factory is set.
	 * 
	 * @throws IOException
	 */
	protected void createBitmapsIfNecessary() throws IOException {
		// With no factory all bitmaps stay null, and the getters return null.
		if (bitmapFactory == null) {
			return;
		}
		// Each bitmap is checked on its own, so only the missing ones are allocated.
		if (drawingBitmap == null) {
			drawingBitmap = bitmapFactory.createCanvasBitmap();
		}

		if (tempBitmap == null) {
			tempBitmap = bitmapFactory.createCanvasBitmap();
		}
		if (topBitmap == null) {
			topBitmap = bitmapFactory.createCanvasBitmap();
		}
		if (bottomBitmap == null) {
			bottomBitmap = bitmapFactory.createCanvasBitmap();
		}

	}

	public void recycleBitmaps() {

		// Only drops the references, so the next createBitmapsIfNecessary call allocates all four
		// anew.
		if (drawingBitmap != null) {
			drawingBitmap = null;
		}

		if (bottomBitmap != null) {
			bottomBitmap = null;
		}

		if (topBitmap != null) {
			topBitmap = null;
		}

		if (tempBitmap != null) {
			tempBitmap = null;
		}

	}

	/**
	 * creates a new layer with specified name and sets it as active layer;
	 * creates the bitmaps if they do not exist
	 * 
	 * @param layername
	 * @return
	 * @throws IOException 
	 */
	public Layer createAndActivateLayer(String layername) throws IOException {
		Layer layer;
		if (activeLayer != null) {
			layer = new Layer(layername);
		} else {
			layer = new Layer(layername);
		}

		// A new layer inherits the active layer's background colour; the very first layer keeps
		// its group's default. New layers go on top.
		if (activeLayer != null && layers.size() > 0) {
			layer.getDrawableObjects().setBackgroundColor(activeLayer.getDrawableObjects().getBackgroundColor());
		}
		layers.add(layer);
		activeLayer = layer;
		createBitmapsIfNecessary();
		return layer;
	}

	public Layer createAndActivateLayer(SVGGroup group) throws IOException {
		Layer layer;
		// The layer is named by the group's id and uses that group directly, with no background
		// colour copied.
		layer = new Layer(group.getId());
		layer.setDrawableObjects(group);
		layers.add(layer);
		activeLayer = layer;
		createBitmapsIfNecessary();
		return layer;
	}

	public RectF getBounds() {
	    // Starts from the active layer's bounds and unions every layer's bounds, the active one
	    // again included.
	    RectF bounds = new RectF(activeLayer.getDrawableObjects().getBounds());
	    for (Layer layer : layers) {
	      bounds.union(layer.getDrawableObjects().getBounds());
	    }
	    return bounds;
	}

	 public enum RelativeLayerPosition { TOP, ACTIVE, BOTTOM };


	/**
	 * With one layer, or for the active layer itself, the answer is ACTIVE; otherwise a higher
	 * index than the active layer means TOP and a lower one BOTTOM. With [A,B,C] and B active, C
	 * is TOP and A is BOTTOM; a layer not in the list gets index -1 and so BOTTOM.
	 */
	public RelativeLayerPosition getRelativeLayerPosition(Layer l) {
		int activeLayerIndex;
		int currentLayerIndex;
		if (layers.size() == 1 || activeLayer == l) {
			return RelativeLayerPosition.ACTIVE;
		}
		activeLayerIndex = layers.lastIndexOf(activeLayer);
		currentLayerIndex = layers.lastIndexOf(l);
		if (currentLayerIndex > activeLayerIndex) {
			return RelativeLayerPosition.TOP;
		} 
			return RelativeLayerPosition.BOTTOM;
	}

	public void removeEmptyLayers() {
		// Empty layers are collected first so the list is not changed while it is iterated.
		List<Layer> emptyLayers = Collections
				.synchronizedList(new ArrayList<Layer>());
		for (Layer l : layers) {
			if (l.isEmpty()) {
				emptyLayers.add(l);
			}
		}
		for (Layer l : emptyLayers) {
			// Removal follows list order, so when [A,B,C] are all empty, A and B go and C stays.
			if (layers.size() > 1) { // never remove last layer
				layers.remove(l);
			}
		}

		// If the active layer was removed, the topmost remaining layer becomes active.
		if (activeLayer == null || !layers.contains(activeLayer)) {
			activeLayer = layers.get(layers.size() - 1);
		}

	}

	public Layer getLayerAt(int pos) {
		return layers.get(pos);
	}

	public String getNextLayerName() {
		// Based on the count only: with two layers this gives "Layer 3", which can repeat an
		// existing name after removals.
		return LAYER_PREFIX + (layers.size() + 1);
	}


	public void setActiveLayer(Layer currentLayer) throws IOException {
		this.activeLayer = currentLayer;
		// The IOException is logged here and never reaches the caller despite the throws clause.
		try {
			createBitmapsIfNecessary();
		} catch (IOException e) {
			Log.e(TAG, "error while creating bitmaps: ", e);
		}
	}

	public Bitmap getBitmapForLayerPosition(Layer l) {
		Bitmap b;
		// Layers below the active one draw into bottomBitmap, those above into topBitmap, and the
		// active one into drawingBitmap.
		switch (getRelativeLayerPosition(l)) {
		case BOTTOM:
			b = bottomBitmap;
			break;
		case TOP:
			b = topBitmap;
			break;
		case ACTIVE:
		default:
			b = drawingBitmap;
		}
		return b;
	}

	public Bitmap getDrawingBitmap() {
		return drawingBitmap;
	}

	public Bitmap getBottomBitmap() {
		return bottomBitmap;
	}

	public Bitmap getTopBitmap() {
		return topBitmap;
	}
	
	
	public void initAfterContainerAction() throws IOException {
		// Only reassigns when the active layer is missing from the list; with an empty list it is
		// left as it was.
		if (activeLayer == null || !layers.contains(activeLayer)) {
			if (layers.size() > 0) {
				activeLayer = layers.get(layers.size() - 1);
			}
		}
	}

	public SVGGroup getDrawableObjectsContainer() {
		return activeLayer.getDrawableObjects();
	}

	@Override
	public boolean add(final Layer object) {
		// Appends on top without activating; always returns true even if bitmap creation fails.
		layers.add(object);
		try {
			createBitmapsIfNecessary();
		} catch (IOException e) {
			Log.e(TAG, "error while adding layer:", e);
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends Layer> collection) {
		// addAll, clear, removeAll and retainAll go straight to the list, without the
		// keep-one-layer rule, active-layer reassignment or bitmap creation.
		return layers.addAll(collection);
	}

	@Override
	public void clear() {
		layers.clear();
		
	}

	@Override
	public boolean contains(Object object) {
		return layers.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return layers.containsAll(collection);
	}

	@Override
	public boolean isEmpty() {
		return layers.isEmpty();
	}

	@Override
	public Iterator<Layer> iterator() {
		return layers.iterator();
	}

	@Override
	public boolean remove(Object object) {
		boolean removed = false;
		// The active layer is reset to the topmost one whenever the argument is the active layer,
		// whether or not it was removed.
		if (layers.size() > 1) { // never remove the last layer
			removed = layers.remove(object);
		} 
		if (object == activeLayer) {
			activeLayer = layers.get(layers.size()-1);
		}
		return removed;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return layers.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return layers.retainAll(collection);
	}

	@Override
	public int size() {
		return layers.size();
	}

	@Override
	public Object[] toArray() {
		return layers.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return layers.toArray(array);
	}

	public Layer get(int index) {
		return layers.get(index);
	}

	public boolean needsDrawing(RelativeLayerPosition rel) {
		boolean needsDrawing = false;
		switch (rel) {
		case ACTIVE:
			needsDrawing = true;
			break;

		case TOP:
			// TOP needs drawing only when some layer lies above the active one, BOTTOM only when
			// one lies below: with [A,B,C] and C active, TOP is false and BOTTOM true.
			if (layers.size() > 1 && activeLayer != layers.get(layers.size()-1)) {
				needsDrawing = true;
			}
			break;

		case BOTTOM:
			if (layers.size() > 1 && activeLayer != layers.get(0)) {
				needsDrawing = true;
			}
			break;
		default:
			;

		}
		return needsDrawing;
	}

	public void mergeLayer(Layer l) throws IOException {
		Layer lowerLayer = null;
		int index = 0;
		// Finds the layer directly below l; a layer at index 0 has none and is left unmerged.
		for (Layer otherLayer : layers) {
			if (l == otherLayer && index - 1 >= 0) {
				lowerLayer = layers.get(index - 1);
				break;
			}
			index++;
		}
		if (lowerLayer != null) {
			// With [A,B,C], merging C adds C's objects to B's group, removes C and makes B active.
			lowerLayer.getDrawableObjects().addAll(l.getDrawableObjects());
			layers.remove(l);
			setActiveLayer(lowerLayer);
		}
	}

	public void setAlpha(Layer l, int alpha) {
		l.setAlpha(alpha);
	}

	public void copyLayer(Layer l) throws IOException {
		try {
			// The copy goes on top without being activated; if cloning is refused the list stays
			// unchanged.
			Layer lnew = (Layer) l.clone();
			layers.add(lnew);
		} catch (CloneNotSupportedException e) {
		}
		
	}

	public void addAndExecuteCommand(Command cmd) {
		// Both go to whichever layer is active at call time.
		getDrawableObjectsContainer().addAndExecuteCommand(cmd);		
		
	}
	public void addCommand(Command cmd) {
		getDrawableObjectsContainer().addCommand(cmd);		
		
	}

}
