/*
 * Keeps the ordered list of pages of a document, tracks which page is active, and moves each
 * page's layers in and out of the shared LayerContainer as the active page changes. Navigation
 * (nextPage, previousPage, gotoPage, removeActivePage) first writes the container's current active
 * layer back into the outgoing page, then activatePage loads the incoming page's layers and active
 * layer into the container and records its index as the start page in PageParameter. Page creation
 * copies the active page's matrix, calls layerContainer.init() and hands the container's layers to
 * the new page. An optional listener is told about new, next and previous pages. The page list is
 * also exposed as a Collection by passing those calls straight to it, and a node clipboard
 * supports copy and paste into the active layer.
 */
package net.soldavia.scribmasterlib.page;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;

public class PageContainer implements Collection<Page> {

    /**
     * Synchronized list made in init; its order is the page order, and a page's index here is what
     * getPageNumber reports.
     */
    protected List<Page> pages = null;

    /**
     * The page whose layers the LayerContainer currently holds; it is null only until init creates
     * the first page.
     */
    protected Page activePage = null;

    /**
     * Holds references to the selected nodes themselves, replaced on each addToClipboard and added
     * to the active layer on paste.
     */
    protected List<Node> clipboard = null;

    protected LayerContainer layerContainer = null;

    protected PageParameter pageParameter = null;

    protected PageBackgroundRenderer pageBackgroundRenderer = null;

    /**
     * Scratch array for the nine matrix values, reused by getScale so each call reads into the
     * same array.
     */
    protected float tempValues[] = new float[9];

    protected Matrix unityMatrix = new Matrix();

    public static final String TAG = "PageContainer";

    /**
     * May be null; every notifying method checks for that before calling it.
     */
    protected IPageChangeEventListener pageChangeEventListener;

    public PageBackgroundRenderer getPageBackgroundRenderer() {
        return pageBackgroundRenderer;
    }

    public void setPageBackgroundRenderer(
            PageBackgroundRenderer pageBackgroundRenderer) {
        this.pageBackgroundRenderer = pageBackgroundRenderer;

    }

    public boolean hasBackgroundRenderer() {
        return pageBackgroundRenderer != null;
    }

    /**
     * Does nothing when no background renderer has been set.
     */
    public void renderBackground(Bitmap backBuffer, Matrix zoomMatrix, int page) {
        if (hasBackgroundRenderer()) {
            pageBackgroundRenderer.render(backBuffer, zoomMatrix, page);
        }
    }

    public IPageChangeEventListener getPageChangeEventListener() {
        return pageChangeEventListener;
    }

    public void setPageChangeEventListener(
            IPageChangeEventListener pageChangeEventListener) {
        this.pageChangeEventListener = pageChangeEventListener;
    }

    /**
     * The fields must be assigned before init, because init creates the first page, which calls
     * into both layerContainer and pageParameter.
     */
    public PageContainer(LayerContainer layerContainer,
            PageParameter pageParameter) throws IOException {
        super();
        this.layerContainer = layerContainer;
        this.pageParameter = pageParameter;
        init();
    }

    /**
     * Replaces the page list and the clipboard, then creates page 0. If init is called again while
     * a page is active, the new first page copies that old page's matrix.
     */
    public void init() throws IOException {
        pages = Collections.synchronizedList(new ArrayList<Page>());
        clipboard = new ArrayList<Node>();

        createAndActivatePage();

    }

    public Page getActivePage() {
        return activePage;
    }

    /**
     * Puts the image's nodes into a new layer inserted at index 0, ahead of the page's existing
     * layers, flagged with setStoreLayer(false). A null refDocumentMatrix keeps whatever matrix
     * the page already has.
     */
    public void addPDFContent(Page page, SVGGroup image,
            Matrix refDocumentMatrix) throws IOException {
        Layer layer = new Layer();
        layer.setStoreLayer(false);
        layer.getDrawableObjects().addAll(image);
        page.getLayers().add(0, layer);
        layerContainer.createBitmapsIfNecessary();
        page.setAdditionalContentLoaded(true);
        if (refDocumentMatrix != null) {
            page.setRefDocumentMatrix(refDocumentMatrix);
        }
    }

    /**
     * Appends the page at the end, so with three pages the new one gets index 3 and that becomes
     * the start page. Copying the old matrix opens the new page with the same transform as the
     * page being left.
     */
    public Page createAndActivatePage() throws IOException {

        Matrix newMatrix = new Matrix();
        if (activePage != null) {
            newMatrix.set(activePage.getMatrix());
            activePage.setIsActive(false);
        }

        Page page = new Page();
        page.setMatrix(newMatrix);
        pages.add(page);
        activePage = page;
        layerContainer.init();
        activePage.setLayers(layerContainer.getLayers());
        activePage.setActiveLayer(layerContainer.getActiveLayer());
        pageParameter.setStartPage(getPageNumber());
        if (pageChangeEventListener != null) {
            pageChangeEventListener.onNewPage(getPageNumber(), page);
        }
        return page;
    }

    /**
     * Inserts directly after pagenum, which must lie between -1 and size-1 or List.add throws.
     * With pages [A, B] and pagenum 0 the list becomes [A, new, B] and the start page is 1, the
     * same index the listener receives.
     */
    public Page createAndActivatePageAfter(int pagenum) throws IOException {

        Matrix newMatrix = new Matrix();
        if (activePage != null) {
            newMatrix.set(activePage.getMatrix());
            activePage.setIsActive(false);
        }
        Page page = new Page();
        page.setMatrix(newMatrix);

        pages.add(pagenum + 1, page);
        activePage = page;
        layerContainer.init();
        activePage.setLayers(layerContainer.getLayers());
        activePage.setActiveLayer(layerContainer.getActiveLayer());
        pageParameter.setStartPage(pagenum + 1);

        if (pageChangeEventListener != null) {
            pageChangeEventListener.onNewPage(getPageNumber(), page);
        }
        return page;
    }

    /**
     * Setting the layer on the active page as well keeps it as that page's active layer when
     * another page is activated later.
     */
    public Layer createAndActivateLayer(String name) throws IOException {
        Layer activeLayer = layerContainer.createAndActivateLayer(name);
        activePage.setActiveLayer(activeLayer);
        return activeLayer;
    }

    public Layer createAndActivateLayer(SVGGroup svgGroup) throws IOException {
        Layer activeLayer = layerContainer.createAndActivateLayer(svgGroup);
        activePage.setActiveLayer(activeLayer);
        return activeLayer;
    }

    public void setActiveLayer(Layer layer) throws IOException {
        layerContainer.setActiveLayer(layer);
        activePage.setActiveLayer(layer);
    }

    /**
     * Starts from an empty RectF, and RectF.union skips empty rectangles, so pages without content
     * add nothing. The result is widened by 10 on every side; with no content anywhere it is (-10,
     * -10, 10, 10).
     */
    public RectF getObjectsRectForAllPages() {
        RectF boundsForOnePage;
        RectF boundsForAllPages = new RectF();

        for (Page page : this) {
            boundsForOnePage = page.getBounds();
            boundsForAllPages.union(boundsForOnePage);
        }
        boundsForAllPages.inset(-10, -10);
        return boundsForAllPages;
    }

    /**
     * Only the active page's layers are measured, and unlike the all-pages version no margin is
     * added.
     */
    public RectF getObjectsRect() {
        RectF boundsForOnePage;
        RectF boundsForAllPages = new RectF();
        for (Layer layer : activePage.getLayers()) {
            boundsForOnePage = layer.getDrawableObjects().getBounds();
            boundsForAllPages.union(boundsForOnePage);
        }
        return boundsForAllPages;
    }

    /**
     * A lone page is never removed. The active page moves to its predecessor, or to the next page
     * when it is first, before removal so activePage stays in the list; with [A, B, C] and A
     * active, B becomes active and then index 0. The listener fires before the removal, so it sees
     * the index before the list shrinks.
     */
    public void removeActivePage() throws IOException {
        if (pages.size() > 1) {
            int index = pages.indexOf(activePage);
            Page trashActivePage = activePage;
            if (index > 0) {
                previousPage();
            } else {
                nextPage();
            }
            pages.remove(trashActivePage);
        }
    }

    public int getPageSize() {
        return pages.size();
    }

    public void setPageParameterChangeListener(PageParameter.ChangeListener listener) {
        pageParameter.setListener(listener);
    }

    /**
     * Empty pages are collected first and removed afterwards in one call, so the list is not
     * changed while the loop indexes into it.
     */
    public void removeEmptyPages() {
        if (pages.size() < 2) {
            return;
        }
        List<Page> emptyPages = new ArrayList<Page>();
        // Starts at 1, so the first page is kept even when empty. The active page is kept too, so
        // activePage stays in the list.
        for (int i = 1; i < pages.size(); i++) {
            Page page = pages.get(i);
            RectF pageBounds = page.getBounds();
            if (pageBounds.isEmpty() && page != activePage) {
                emptyPages.add(page);
            }
        }
        pages.removeAll(emptyPages);
    }

    public boolean onLastPage() {
        int index = pages.lastIndexOf(activePage);

        return index == pages.size() - 1;
    }

    /**
     * Returns -1 when the active page is not in the list, for example after setPages with a list
     * that lacks it.
     */
    public int getPageNumber() {
        return pages.lastIndexOf(activePage);
    }

    /**
     * On the last page the active page stays the same, yet the listener is still called with it.
     * The -1 check stops a page missing from the list from jumping to index 0.
     */
    public Page nextPage() throws IOException {
        activePage.setActiveLayer(layerContainer.getActiveLayer());
        int index = pages.lastIndexOf(activePage);
        if (index + 1 < pages.size() && index != -1) {
            activatePage(pages.get(index + 1));
            pageParameter.setStartPage(getPageNumber());
        }
        if (pageChangeEventListener != null) {
            pageChangeEventListener.onNextPage(getPageNumber(), activePage);
        }
        return activePage;
    }

    /**
     * No range check: an index outside the list makes List.get throw. The listener gets onNextPage
     * whatever the direction of the jump.
     */
    public Page gotoPage(int page) throws IOException {
        activePage.setActiveLayer(layerContainer.getActiveLayer());
        activatePage(pages.get(page));
        pageParameter.setStartPage(getPageNumber());
        if (pageChangeEventListener != null) {
            pageChangeEventListener.onNextPage(getPageNumber(), activePage);
        }
        return activePage;
    }

    /**
     * On the first page this returns early, so unlike nextPage no listener event is fired.
     */
    public Page previousPage() throws IOException {
        activePage.setActiveLayer(layerContainer.getActiveLayer());
        int index = pages.lastIndexOf(activePage);
        if (index < 1) {
            return activePage;
        }

        activatePage(pages.get(index - 1));
        pageParameter.setStartPage(getPageNumber());
        if (pageChangeEventListener != null) {
            pageChangeEventListener.onPreviousPage(getPageNumber(), activePage);
        }
        return activePage;
    }

    /**
     * The outgoing page's active layer is saved before activePage is replaced; doing it afterwards
     * would write the old layer into the new page.
     */
    public void activatePage(Page page) throws IOException {
        if (activePage != null) {
            activePage.setIsActive(false);
            activePage.setActiveLayer(layerContainer.getActiveLayer());
        }
        activePage = page;
        activePage.setIsActive(true);

        layerContainer.setLayers(page.getLayers());
        layerContainer.setActiveLayer(page.getActiveLayer());
        pageParameter.setStartPage(getPageNumber());
    }

    public void addToClipboard(List<Node> activeSelection) {
        clipboard.clear();
        clipboard.addAll(activeSelection);
    }

    /**
     * A non-null matrix is passed to setMatrix of every clipboard node before they are added; null
     * keeps each node's own matrix.
     */
    public void pasteFromClipboard(Matrix matrix) {
        if (matrix != null) {
            for (Node node : clipboard) {
                node.setMatrix(matrix);
            }
        }
        layerContainer.getActiveLayer().getDrawableObjects().addAll(clipboard);
    }

    public List<Page> getPages() {
        return pages;
    }

    /**
     * Replaces the list without changing activePage, which may then no longer be in it.
     */
    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    public LayerContainer getLayerContainer() {
        return layerContainer;
    }

    public Layer getActiveLayer() {
        return layerContainer.getActiveLayer();
    }

    public Matrix getMatrix() {
        return activePage.getMatrix();
    }

    /**
     * Appends without activating the page or notifying the listener, unlike createAndActivatePage.
     */
    @Override
    public boolean add(Page page) {
        return pages.add(page);
    }

    @Override
    public boolean addAll(Collection<? extends Page> col) {
        return pages.addAll(col);
    }

    @Override
    public void clear() {
        pages.clear();
    }

    @Override
    public boolean contains(Object page) {
        return pages.contains(page);
    }

    @Override
    public boolean containsAll(Collection<?> col) {
        return pages.containsAll(col);
    }

    @Override
    public boolean isEmpty() {
        return pages.isEmpty();
    }

    @Override
    public Iterator<Page> iterator() {
        return pages.iterator();
    }

    @Override
    public boolean remove(Object page) {
        return pages.remove(page);
    }

    @Override
    public boolean removeAll(Collection<?> col) {
        return pages.removeAll(col);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return pages.retainAll(collection);
    }

    @Override
    public int size() {
        return pages.size();
    }

    @Override
    public Object[] toArray() {
        return pages.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return pages.toArray(array);
    }

    public void setMatrix(Matrix m) {
        activePage.setMatrix(m);
    }

    /**
     * Reads only the MSCALE_X entry of the active page's matrix; a pure zoom of 2 gives 2.0, but
     * with rotation this entry is not the plain scale factor.
     */
    public float getScale() {
        getMatrix().getValues(tempValues);
        return tempValues[Matrix.MSCALE_X];
    }

    public void saveZoomMatrix() {
        activePage.saveZoomMatrix();
    }

    public void loadSavedZoomMatrix() {
        activePage.loadSavedZoomMatrix();
    }

    public PageParameter getPageParameter() {
        return pageParameter;
    }

    public void setPageParameter(PageParameter pageParameter) {
        this.pageParameter = pageParameter;
    }

}
