/*
 * Keeps a copied list of selected drawing nodes and pastes shifted clones of them back into a
 * view's layer container as one AddCommand. Copying takes a snapshot of the container's current
 * selection. Pasting clones each node, moves the clones by half the size of the group's combined
 * bounds, makes the clones the new selection and flags the view for autosave.
 */
package net.soldavia.scribmasterlib;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.soldavia.scribmasterlib.commands.AddCommand;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.svglib.tree.Node;

public class ApplicationClipboard {
	public static final String TAG = "Clipboard";

	private List<Node> clipboardNodes = new ArrayList<Node>();

	public void copySelected(DrawView drawView) {
		SpecialEventListener mSpecialEventListener = drawView.getSpecialEventListener();
		LayerContainer mLayerContainer = drawView.getLayerContainer();
		// A new list is made so later selection changes do not alter the clipboard, though the
		// nodes it holds are the same objects as on the page.
		clipboardNodes = new ArrayList<Node>(mLayerContainer.getSelected());
		if (clipboardNodes.size() > 0 && mSpecialEventListener != null) {
			mSpecialEventListener.onCopy();
		}
		drawView.getLoadSaveComponent().setNeedsAutosave(true);
	}

	public void pasteSelected(DrawView drawView) {
		if (clipboardNodes == null || clipboardNodes.size() == 0) {
			return;
		}
		LayerContainer mLayerContainer = drawView.getLayerContainer();
		// calculate bounds:
		RectF bounds = new RectF();
		// The union grows to cover every node, so the shift below is based on the whole group
		// rather than on each node.
		for (Node object : clipboardNodes) {
			bounds.union(object.getBounds());
		}
		Matrix offset = new Matrix();
		// Nodes spanning 0..100 by 0..40 give a 100 by 40 box and a shift of (50, 20); every paste
		// shifts from the stored originals, so pasting twice puts both copies at the same place.
		offset.setTranslate(bounds.width() / 2, bounds.height() / 2);
		ArrayList<Node> toAdd = new ArrayList<Node>();
		for (Node object : clipboardNodes) {
			try {
				// Cloning leaves the clipboard entries untouched, and the matrix is copied before
				// the offset is post-concatenated so the original's matrix is not changed; a node
				// that cannot be cloned is logged and skipped.
				Node o = (Node) object.clone();
				Matrix m = new Matrix(o.getMatrix());
				m.postConcat(offset);
				o.setMatrix(m);
				toAdd.add(o);
			} catch (CloneNotSupportedException e) {
				Log.e("DrawView", "Could not copy object for copy/paste!");
			}
		}
		if (toAdd.size() > 0) {
			// The previous selection is cleared so only the pasted clones end up selected.
			mLayerContainer.deselectAll();
			mLayerContainer.addAndExecuteCommand(new AddCommand(toAdd));
			for (Node object : toAdd) {
				mLayerContainer.addSelected(object);
			}

		}
		drawView.getLoadSaveComponent().setNeedsAutosave(true);
	}

	public void clear() {
		clipboardNodes.clear();
	}

	protected void initDrawView(DrawView view) {
		LayerContainer container = view.getLayerContainer();
	}

}
