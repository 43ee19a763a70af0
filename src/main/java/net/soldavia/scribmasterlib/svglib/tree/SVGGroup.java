/*
 * Keeps an ordered list of child nodes and draws, measures, searches and serializes them by
 * recursing through nested groups. It also keeps undo and redo stacks of commands that run against
 * this group. Commands, repaints and saveZoomMatrix lock on the children list, but the other
 * traversals do not. createPages and createLayers spread a loaded tree over the pages and layers
 * of a PageContainer. The Collection methods act directly on the live children list.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import net.soldavia.scribmasterlib.commands.AddCommand;
import net.soldavia.scribmasterlib.commands.BatchCommand;
import net.soldavia.scribmasterlib.commands.Command;
import net.soldavia.scribmasterlib.commands.TransformCommand;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.Page;
import net.soldavia.scribmasterlib.page.PageContainer;
import net.soldavia.scribmasterlib.primitives.Gradient;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svgexport.SVGTool;

import org.xmlpull.v1.XmlSerializer;

/**
 * SVG group node holding child nodes together with undo and redo stacks.
 */
public class SVGGroup extends Node implements Collection<Node> {
	/**
	 * Log tag for the repaint and serialization errors logged below.
	 */
	public static final String TAG = "SVGGroup";

	/**
	 * Decides the groupmode attribute that serializeSVG writes, and how createPages and
	 * createLayers map this group onto pages and layers.
	 */
	public enum GroupType {
		LAYER, PAGE, GROUP
	}

	/**
	 * Children are kept in drawing order, so earlier children are painted first and lie underneath
	 * later ones.
	 */
	private LinkedList<Node> children;
	/**
	 * The most recent command is the last element; undo takes commands from this end.
	 */
	private LinkedList<Command> undoStack;
	private LinkedList<Command> redoStack;

	/**
	 * Set to transparent in init; no other shown method reads it.
	 */
	private Paint paint;
	/**
	 * Ranges from 0 to 255 and is written as opacity alpha/255; for example, 128 becomes about
	 * 0.502.
	 */
	protected Integer alpha = 255;
	/**
	 * Reused by both repaintDrawingStack overloads, so its contents are only valid during one of
	 * those calls.
	 */
	private Matrix scratchMatrix = new Matrix();
	private GroupType groupType = GroupType.GROUP;
	/**
	 * Null means unset, and getBackgroundColor then reports 0.
	 */
	private Integer backgroundColor = null;

	public SVGGroup() {
		init();
	}

	@Override
	public RectF getBounds() {
		// An empty RectF takes the first non-empty child rectangle, and empty child bounds are
		// skipped, so a childless group returns (0,0,0,0).
		RectF b = new RectF();
		for (Node c : children) {
			b.union(c.getBounds());
		}
		return b;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Copies the id, type, alpha, background, matrix, bounds and visibility, and deep-clones
		// the children; the new group starts with empty undo and redo stacks from init.
		SVGGroup clon = new SVGGroup(id);
		clon.groupType = groupType;
		clon.alpha = new Integer(alpha);

		clon.backgroundColor = backgroundColor;
		if (matrix != null) {
			clon.matrix = new Matrix(matrix);
		}
		if (bounds != null) {
			clon.bounds = new RectF(bounds);
		}
		clon.visible = visible;
		for (Node n : children) {
			Node c = (Node) n.clone();
			// add(Node) does not set the parent, so the clone is linked to its new group here.
			c.parent = clon;
			clon.add(c);
		}
		return clon;
	}

	public SVGGroup(String id) {
		super(id);
		init();
	}

	public GroupType getGroupType() {
		return groupType;
	}

	public void setGroupType(GroupType groupType) {
		this.groupType = groupType;
	}

	public Integer getAlpha() {
		return alpha;
	}

	public void setAlpha(Integer alpha) {
		this.alpha = alpha;
	}

	public Integer getBackgroundColor() {
		// Null becomes 0, which equals Color.TRANSPARENT, so serializeSVG writes no fill for an
		// unset background.
		return backgroundColor == null ? 0 : backgroundColor;
	}

	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public boolean isLayer() {
		return groupType == GroupType.LAYER;
	}

	public void addChild(Node child) {
		child.setParent(this);
		children.add(child);
	}

	public void add(int i, Node child) {
		child.setParent(this);
		children.add(i, child);
	}

	/**
	 * Calling this again discards all children and the whole undo and redo history.
	 */
	public void init() {
		children = new LinkedList<Node>();
		undoStack = new LinkedList<Command>();
		redoStack = new LinkedList<Command>();
		paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
	}

	/**
	 * Command is added to undo stack and executed
	 * 
	 * @param c
	 * @return bounds of region
	 */
	public RectF addAndExecuteCommand(Command c) {
		// If both the previous command and c are BatchCommands, c is offered to the previous one
		// first; when batchCommand returns true, c is absorbed and not pushed, but it is still
		// executed below.
		if (undoStack.size() > 0) {
			Command lastCommand = undoStack.get(undoStack.size() - 1);
			if (c instanceof BatchCommand && lastCommand instanceof BatchCommand) {
				if (((BatchCommand) lastCommand).batchCommand(c)) {
					// no need to add command, already added to last command
				} else {
					synchronized (undoStack) {
						undoStack.add(c);
					}

				}
			} else {
				synchronized (undoStack) {
					undoStack.add(c);
				}
			}
		} else {
			synchronized (undoStack) {
				undoStack.add(c);
			}
		}

		RectF ret = null;
		// Execution happens while holding the children lock, the same lock that
		// repaintDrawingStackForRegion draws under.
		synchronized (children) {
			ret = c.execute(this);
		}
		return ret;
	}

	/**
	 * Pushes without executing, without batching and without the undoStack lock; nothing here or
	 * in addAndExecuteCommand clears the redo stack.
	 */
	public void addCommand(Command c) {
		undoStack.add(c);
	}

	/**
	 * Returns the live list, so callers that change it change this group directly.
	 */
	public LinkedList<Node> getChildren() {
		return children;
	}

	public ListIterator<Node> getIterator() {
		return children.listIterator();
	}

	@Override
	public Node find(String gid) {
		// A match on this node's own id returns the group itself; otherwise the children are
		// searched depth-first in order and the first match wins.
		Node res = super.find(gid);
		if (res != null) {
			return this;
		}
		for (Node child : children) {
			res = child.find(gid);
			if (res != null) {
				return res;
			}
		}
		return null;
	}

	public List<SMPath> findMarker() {
		List<SMPath> result = new ArrayList<SMPath>();
		// Recurses into nested groups; only SVGPath children add markers, and every other node
		// type adds nothing.
		for (Node b : children) {
			if (b instanceof SVGPath) {
				result.addAll(((SVGPath) b).getPath().getMarkers());
			} else if (b instanceof SVGGroup) {
				result.addAll(((SVGGroup) b).findMarker());
			}
		}
		return result;
	}

	/**
	 * Undoes the last command; with an empty undo stack the last child is removed.
	 */
	public RectF undo() {
		RectF result;
		if (undoStack.size() < 1) {
			// With no recorded commands, the last child is wrapped in an AddCommand and undone,
			// and the wrapper goes on the redo stack so a later redo re-adds it.
			if (children.size() > 0) {
				Node lastNode = children.getLast();
				AddCommand c = new AddCommand(lastNode);
				redoStack.add(c);
				result = c.undo(this);
			} else {
				result = null;
			}
		} else {
			Command c = undoStack.getLast();
			if (c != null) {
				// The command moves from the undo stack to the redo stack before it is undone, so
				// a following redo finds it on top.
				undoStack.remove(c);
				redoStack.add(c);
				result = c.undo(this);
				if (c instanceof TransformCommand) {
					((TransformCommand) c).transformPathWithMatrixAfterTouchUp();
				}
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Mirrors undo: it moves the top redo command back onto the undo stack, re-executes it and
	 * returns its region, or returns null when there is nothing to redo.
	 */
	public RectF redo() {
		RectF result;
		if (redoStack.size() < 1) {
			result = null;
		} else {
			Command c = redoStack.get(redoStack.size() - 1);
			if (c != null) {
				redoStack.remove(c);
				undoStack.add(c);
				result = c.execute(this);
				if (c instanceof TransformCommand) {
					((TransformCommand) c).transformPathWithMatrixAfterTouchUp();
				}
			} else {
				result = null;
			}
		}
		return result;
	}

	public void clearRedoStack() {
		redoStack.clear();
	}

	/**
	 * Only direct children count, so a group holding only empty nested groups is not reported as
	 * empty.
	 */
	public boolean isImageEmpty() {
		return children.size() < 1;
	}

	/**
	 * For a subtree gather all xrefs.
	 */
	public List<XRef> findXRefs() {
		List<XRef> result = new ArrayList<XRef>();
		// Nested groups are searched recursively; each other node adds one SVGGradient per
		// gradient fill, and nothing removes duplicates, so a gradient shared by two paths appears
		// twice.
		for (Node b : children) {
			if (b instanceof SVGGroup) {
				result.addAll(((SVGGroup) b).findXRefs());
			} else {
				SMPaint paint = b.getFillPaint();
				if (paint != null) {
					Gradient g = paint.getGradient();
					if (g != null) {
						result.add(new SVGGradient(g.id, g));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only direct SVGImage children are handled, and images with no valid cache bitmap are left
	 * unchanged.
	 */
	public void prepareForSerialization(Context context, String fileName, boolean embed) throws IOException {
		String internalFileName;
		// Keeps only the base name, so "/a/doc.svg" becomes "doc.svg".
		int pos = fileName.lastIndexOf(File.separator);
		if (pos != -1) {
			internalFileName = fileName.substring(pos + 1);
		} else {
			internalFileName = fileName;
		}

		int i = 0;
		// Iterates over a snapshot, so changes to children during the loop do not disturb it.
		for (Node n : new CopyOnWriteArrayList<Node>(children)) {
			if (n instanceof SVGImage) {
				SVGImage img = (SVGImage) n;
				if (embed) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					
					try {
						Bitmap bm = img.getCacheBitmap();
						if (bm != null) {
							// JPEG at quality 95 is used when the mime type ends in jpg or jpeg,
							// and lossless PNG otherwise; serializeSVG clears the Base64 again
							// after writing it.
							if (img.isBetterUseJPG()) {
								bm.compress(Bitmap.CompressFormat.JPEG, 95, bos);
							} else {
								bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
							}
							byte[] bitmapByteArray = bos.toByteArray();
							img.setBase64(Base64.encodeToString(bitmapByteArray, Base64.DEFAULT));
						}
					} finally {
						bos.close();
					}

				} else {
					// Only images without a path are written out. The first one becomes
					// "0.doc.svg.png" in the app's private files, and i only advances when a file
					// is actually written.
					if (img.getPath() == null || img.getPath().equals("")) {
						Bitmap bm = img.getCacheBitmap();
						if (bm != null) {
							String fname = i + "." + internalFileName + ".png";
							FileOutputStream fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
							try {
								bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
							} finally {
								fos.close();
							}
							img.setPath(context.getFilesDir() + File.separator + fname);
							i++;
						}
					}
				}
			}
		}

	}

	/**
	 * redo undo stack
	 * 
	 * @param c
	 * @param m
	 */
	public void repaintDrawingStack(Canvas c, Matrix m) {
		// m is applied first and this group's matrix after it, and drawing is clipped to the
		// canvas's current clip bounds.
		scratchMatrix.set(m);
		scratchMatrix.postConcat(matrix);
		repaintDrawingStackForRegion(c, scratchMatrix, new RectF(c.getClipBounds()));
	}

	/**
	 * redo undo stack for specific page
	 * 
	 * @param canvas
	 * @param bounds
	 *            region to be painted
	 * @param page
	 */
	public void repaintDrawingStackForRegion(Canvas canvas, RectF bounds, Page page) {
		// Same as repaintDrawingStack, but the page's matrix takes the place of the caller's
		// matrix.
		scratchMatrix.set(page.getMatrix());
		scratchMatrix.postConcat(matrix);
		repaintDrawingStackForRegion(canvas, scratchMatrix, bounds);
	}

	public boolean drawingHasImage() {
		for (Node n : children) {
			if (n instanceof SVGImage) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses m exactly as given, without this group's own matrix.
	 */
	public void redoUndoStack(Canvas c, Matrix m) {
		repaintDrawingStackForRegion(c, m, new RectF(c.getClipBounds()));
	}

	@Override
	public void saveZoomMatrix() {
		super.saveZoomMatrix();
		synchronized (children) {
			for (Node n : children) {
				n.saveZoomMatrix();
			}
		}
	}

	/**
	 * Children are drawn with anyway set to true, so hidden children are painted as well.
	 */
	public void repaintDrawingStackForRegion(Canvas c, Matrix m, RectF bounds) {
		if (children == null) {
			return;
		}
		if (c == null) {
			return;
		}
		// The clip is set after save(), so restore() undoes it.
		c.save();
		c.clipRect(bounds);
		if (m != null) {
			c.concat(m);
		}

		// A failing child is logged and ends the loop, so later children are not drawn, but the
		// clip reset and restore below still run.
		try {
			synchronized (children) {
				for (Node runner : children) {
					runner.draw(c, true, false);
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "Exception during repaint: ", e);
		}
		// Replaces the clip with the full canvas before restore.
		c.clipRect(new Rect(0, 0, c.getWidth(), c.getHeight()), Region.Op.REPLACE);
		c.restore();
	}

	/**
	 * Clears the content and both stacks, unlike clear(), which only removes children.
	 */
	public void deleteStacks() {
		children.clear();
		redoStack.clear();
		undoStack.clear();
	}

	@Override
	public ArrayList<Node> findAllStartingWith(String id) {
		ArrayList<Node> result = new ArrayList<Node>();
		// Adds this group first when its id has the given prefix, then each child's matches in
		// child order.
		if (this.id != null && this.id.startsWith(id)) {
			result.add(this);
		}
		for (Node n : children) {
			ArrayList<Node> newElems = n.findAllStartingWith(id);
			result.addAll(newElems);
		}
		return result;
	}

	@Override
	public Matrix getMatrix() {
		return matrix;
	}

	@Override
	public void draw(Canvas c, boolean anyway, boolean draw_elements) {
		// Only the anyway flag can force a hidden group to draw; its matrix is applied inside save
		// and restore, so siblings are not affected.
		if (!isVisible() && !anyway) {
			return;
		}
		c.save();
		if (matrix != null) {
			c.concat(matrix);
		}
		// Iterates without the children lock, unlike repaintDrawingStackForRegion.
		for (Node n : getChildren()) {
			n.draw(c, anyway, draw_elements);
		}
		c.restore();
	}

	public void createLayers(Context context, PageContainer container, Page page, Matrix offset) throws IOException {
		// Each call starts from the page's active layer at that moment, and firstLayer is local to
		// each call.
		Layer l = page.getActiveLayer();
		boolean firstLayer = true;
		for (Node node : getChildren()) {
			if (node instanceof SVGGroup) {
				SVGGroup group = (SVGGroup) node;
				
				if (group.getGroupType() == GroupType.LAYER) {
					// The first LAYER group fills the current layer; each later one creates and
					// activates a new layer named after the group's id.
					if (!firstLayer) {
						l = container.createAndActivateLayer(group.getId());
						page.setActiveLayer(l);
					}
					// Layer children are moved as they are, and offset is not applied to them.
					l.getDrawableObjects().addAll(group.getChildren());
					l.setAlpha(group.getAlpha());
					firstLayer = false;
				} else {
					for (Node child : group) {
						if (child instanceof SVGGroup) {
							SVGGroup childGroup = (SVGGroup) child;
							if (offset != null) {
								// Post-concatenates the offset into the child's own matrix in
								// place, then uses that combined matrix as the offset for the
								// child group's own children.
								childGroup.getMatrix().postConcat(offset);
							}

							childGroup.createLayers(context, container, page, childGroup.getMatrix());
						} else {
							if (offset != null) {
								child.getMatrix().postConcat(offset);
							}
							l.getDrawableObjects().add(child);
						}
					}
				}
			} else {
				if (offset != null) {
					// Plain nodes get the offset folded into their own matrix and join the current
					// layer.
					node.getMatrix().postConcat(offset);
				}
				l.getDrawableObjects().add(node);
			}
		}
	}

	public void createPages(Context context, PageContainer pageContainer) throws IOException {
		// Resets the container so the first PAGE group fills its initial active page, and each
		// later PAGE group creates and activates a new page.
		pageContainer.init();
		Page page = pageContainer.getActivePage();
		Log.i(TAG, "createpages ");
		boolean firstPage = true;
		for (Node node : getChildren()) {
			if (node instanceof SVGGroup) {
				SVGGroup group = (SVGGroup) node;
				// The first group that is not a page makes this method hand the whole group to
				// createLayers with that node's matrix as offset, and return, so nothing after it
				// is handled here.
				if (group.getGroupType() != GroupType.PAGE) {
					createLayers(context, pageContainer, page, node.getMatrix());
					return;
				} else {

					if (!firstPage) {
						page = pageContainer.createAndActivatePage();
					}
					firstPage = false;

					group.createLayers(context, pageContainer, page, group.getMatrix());
				}
			} else {
				// Top-level nodes that are not groups go into the current page's active layer
				// without any offset.
				page.getActiveLayer().getDrawableObjects().add(node);
			}
		}

	}

	@Override
	public Object getElementAtPosition(float ug_x, float ug_y, float tolerance) {
		return null;
	}

	@Override
	public Object findAndManipulatePoints(Object selectedObject, float action_x, float action_y, float org_x, float org_y, float tolerance) {
		return null;
	}

	@Override
	public void drawDecorations(Canvas c, Matrix m, float radius) {

	}

	/**
	 * Copies the matrix so that scaling by factor, for example 0.25 to draw at a quarter size,
	 * leaves the group's own matrix unchanged.
	 */
	public void drawPreview(Canvas c, float factor) {
		Matrix scaledMatrix = new Matrix(matrix);
		scaledMatrix.postScale(factor, factor);
		this.redoUndoStack(c, scaledMatrix);

	}

	@Override
	public RectF measure() {
		bounds = new RectF();
		for (Node n : getChildren()) {
			bounds.union(n.measure());
		}

		return bounds;
	}

	@Override
	public int size() {
		return children.size();
	}

	public Node get(int pos) {
		return children.get(pos);
	}

	@Override
	public boolean isEmpty() {
		return children.isEmpty();
	}

	@Override
	public boolean contains(Object object) {
		return children.contains(object);
	}

	@Override
	public Iterator<Node> iterator() {
		// Iterating directly over the live list, so a remove through the iterator removes the
		// child.
		return listIterator();
	}

	public ListIterator<Node> listIterator() {
		return children.listIterator();
	}

	@Override
	public Object[] toArray() {
		return children.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return children.toArray(array);
	}

	@Override
	public boolean add(Node object) {
		return children.add(object);
	}

	@Override
	public boolean remove(Object object) {
		return children.remove(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return children.containsAll(collection);
	}

	@Override
	public boolean addAll(Collection<? extends Node> collection) {
		return children.addAll(collection);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return children.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return children.retainAll(collection);
	}

	@Override
	public void clear() {
		children.clear();
	}

	@Override
	public void serializeSVG(XmlSerializer xml, boolean forExport) throws IOException {
		xml.startTag("", "g");
		if (id != null) {
			xml.attribute("", "id", id);
		}

		// Export writes only the Inkscape layer marker; the app's own format also marks pages.
		if (forExport) {
			if (isLayer()) {
				xml.attribute("", "inkscape:groupmode", "layer");
			}
		} else {
			switch (groupType) {
			case LAYER:
				xml.attribute("", "scribmaster:groupmode", "layer");
				break;
			case PAGE:
				xml.attribute("", "scribmaster:groupmode", "page");
				break;
			default:
				break;
			}
		}
		// A null background reads as 0, which is transparent, so only colours other than white or
		// transparent produce a fill attribute.
		int bgColor = getBackgroundColor();
		if (bgColor != Color.WHITE && bgColor != Color.TRANSPARENT) {
			xml.attribute("", "fill", SVGTool.getHexColor(bgColor));
		}

		if (matrix != null) {
			xml.attribute("", "transform", SVGTool.getMatrixString(getMatrix()));
		}

		// Opacity is always written, even at full alpha, as "opacity:1.0".
		float a = ((float) alpha) / 255.0f;
		xml.attribute("", "style", "opacity:" + a);

		for (Node n : new CopyOnWriteArrayList<Node>(children)) {
			// Thread.interrupted also clears the flag; the resulting InterruptedIOException is
			// rethrown through every nested group.
			if (Thread.interrupted()) {
				throw new InterruptedIOException("Thread interrupted.");
			}
			try {
				n.serializeSVG(xml, forExport);
			} catch (InterruptedIOException e) {
				throw e;
			} catch (IOException e) {
				Log.e(TAG, "Node could not be serialized:", e);
				// just do not serialize this node.
			}
		}
		xml.endTag("", "g");
	}

	public int indexOf(Node n) {
		return children.indexOf(n);
	}

	@Override
	public void setOnActivePage(boolean onActivePage) {
		super.setOnActivePage(onActivePage);
		for (Node child : children) {
			child.setOnActivePage(onActivePage);
		}
	}
}
