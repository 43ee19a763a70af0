/*
 * Loads drawings from an SVG file or a raw resource into the page and layer containers, and tracks
 * autosave state and the last file name. Both loaders parse into an SVG and hand it to processSVG.
 * processSVG opens any referenced document, builds the pages and reloads images. It also folds
 * each layer's matrix into that layer's objects and activates the stored start page. Loading
 * errors are logged and give a null result. Each loader's finally block creates a layer when the
 * layer container is empty. The loaders and processSVG are synchronized on the component.
 */
package net.soldavia.scribmasterlib.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.soldavia.scribmasterlib.IReferencedDocumentHandler;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.page.Page;
import net.soldavia.scribmasterlib.page.PageContainer;
import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.svglib.SVGParser;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVG;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;

public class LoadSaveComponent {
    public static final String TAG = LoadSaveComponent.class.getName();
    protected LayerContainer layerContainer;
    protected PageContainer pageContainer;
    /**
     * Raw flag; isNeedsAutosave adds further conditions before reporting true.
     */
    protected boolean needsAutosave = false;
    protected boolean noAutosaveInThisSession = false;
    protected String lastFileName = null;

    public PageContainer getPageContainer() {
        return pageContainer;
    }



    public void setPageContainer(PageContainer pageContainer) {
        this.pageContainer = pageContainer;
    }



    public boolean isNoAutosaveInThisSession() {
        return noAutosaveInThisSession;
    }



    public void setNoAutosaveInThisSession(boolean noAutosaveInThisSession) {
        this.noAutosaveInThisSession = noAutosaveInThisSession;
    }



    public LayerContainer getLayerContainer() {
        return layerContainer;
    }



    public void setLayerContainer(LayerContainer layerContainer) {
        this.layerContainer = layerContainer;
    }



    public LoadSaveComponent(LayerContainer layerContainer, PageContainer pageContainer){
        this.layerContainer = layerContainer;
        this.pageContainer = pageContainer;
    }




    /**
     * Asks the handler to open the page parameter's referenced document when both exist; any
     * Throwable is logged and not rethrown.
     */
    public void prepareImport(PageParameter pageParameter, IReferencedDocumentHandler referencedDocumentHandler){
        try {
            // open referenced Document:
            if (pageParameter.getRefDocument() != null){
                if (referencedDocumentHandler != null) referencedDocumentHandler.init(pageParameter.getRefDocument(),pageContainer);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error while trying to open pdf: ", e);
        }
    }


    public boolean isNeedsAutosave() {
        // True only when the flag is set, autosave is not disabled for this session, and the layer
        // container and its drawable-objects container exist.
        return (!noAutosaveInThisSession) && (layerContainer != null) && (layerContainer.getDrawableObjectsContainer() != null) && needsAutosave;
    }


    public void setNeedsAutosave(boolean needsAutosave) {
        this.needsAutosave = needsAutosave;
    }


    public String getLastFileName() {
        return lastFileName;
    }


    /**
     * Keeps only the bare name: the text after the last separator, without the last extension.
     * With "/" as separator, /sdcard/notes/plan.v2.svg becomes plan.v2.
     */
    public void setLastFileName(String lastFileName) {
        if (lastFileName==null) {
            this.lastFileName = null;
            return;
        }
        int fi = lastFileName.lastIndexOf(File.separator);
        String res = "";
        // Because the test is fi > 0, a separator at position 0 is kept: /plan.svg gives /plan.
        if (fi > 0) {
            res = lastFileName.substring(fi + 1);
        } else {
            res = lastFileName;
        }
        int i = res.lastIndexOf(".");
        // Because the test is i > 0, a name beginning with a dot, such as .notes, is kept whole.
        if (i > 0) {
            res = res.substring(0, i);
        }
        this.lastFileName = res;
    }

    /**
     * Process SVG: create pages, reload images and activate the start page
     * @param svg the parsed SVG
     * @param context
     * @param imageComponent
     * @param zoomMatrix
     * @param referencedDocumentHandler
     * @throws IOException
     */
    public synchronized PageParameter processSVG(SVG svg, Context context, ImageComponent imageComponent, Matrix zoomMatrix, IReferencedDocumentHandler referencedDocumentHandler) throws IOException {
        // Failure to open the referenced document is only logged, so page creation and image
        // loading still go on.
        try {
            if (svg.getPageParameter() != null && svg.getPageParameter().getRefDocument() != null) {
                if (referencedDocumentHandler != null) referencedDocumentHandler.init(svg.getPageParameter().getRefDocument(), pageContainer);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error while trying to open pdf: ", e);
        }

        // Read before createPages: creating the pages moves the start page of the container's
        // page parameter, which may be this one.
        int currentPage = svg.getPageParameter() != null ? svg.getPageParameter().getStartPage() : 0;
        svg.createPages(context, pageContainer);

        // reload Images
        for (Page page : pageContainer){
            for (Layer layer : page.getLayers()){
                // Every image is reloaded with isNew false, so it keeps its stored matrix and
                // selection is not changed.
                for (Node drawableObject : layer.getDrawableObjects()) {
                    if (drawableObject instanceof SVGImage) {
                        SVGImage svgImage = (SVGImage) drawableObject;
                        imageComponent.reloadImage(svgImage, context, false, zoomMatrix);
                    }

                    // Folding the layer matrix into each object and then resetting the layer keeps
                    // objects where they were drawn while every layer matrix returns to identity.
                    drawableObject.getMatrix().postConcat(layer.getMatrix());
                }
                layer.getMatrix().reset();
            }
        }

        if (svg.getPageParameter()!=null) {
            // The start page is activated only if it exists: start page 3 needs at least 4 pages.
            // Otherwise no page is activated and the listener is not called.
            if (pageContainer.size()> currentPage) {
                pageContainer.activatePage(pageContainer.getPages().get(currentPage));
                if (pageContainer.getPageChangeEventListener()!=null) {
                    Page newPage = pageContainer.getActivePage();
                    pageContainer.getPageChangeEventListener().startPage(currentPage, newPage);
                }
            }
        }

        // May be null when the SVG carries no page parameter; then no start page is activated
        // above.
        return svg.getPageParameter();
    }

    /**
     * load Drawing from Resource Stream, e.g. in res/raw folder.
     * @param resource
     * @param rawResourceId
     * @throws IOException
     */
    public synchronized PageParameter loadSVGFromResource(Context context, Resources resource, int rawResourceId, ImageComponent imageComponent, Matrix zoomMatrix, IReferencedDocumentHandler referencedDocumentHandler) throws IOException{
        try{
            // Parse or processing errors are logged and return null; the finally block still runs
            // in either case.
            SVG svg = SVGParser.getSVGFromResource(resource, rawResourceId, imageComponent.getImageCache());
            return processSVG(svg, context, imageComponent, zoomMatrix, referencedDocumentHandler);
        } catch (Exception e){
            Log.e(TAG, "Exception while Loading SVG Resource:", e);
            return null;
        } finally {
            // When loading leaves no layer, one is created and activated under getFirstLayerName,
            // so the drawing always has a layer to draw on.
            if (layerContainer != null && layerContainer.size() < 1) layerContainer.createAndActivateLayer(layerContainer.getFirstLayerName());
        }
    }

    public synchronized PageParameter loadSVG(String filename, Context context, ImageComponent imageComponent, Matrix zoomMatrix, IReferencedDocumentHandler referencedDocumentHandler) throws FileNotFoundException, IOException{
        try{
            // The containers are initialised before the file is opened, so this happens even when
            // opening or parsing fails.
            layerContainer.init();
            pageContainer.init();
            File file = new File(filename);
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            // Parsing goes through the component's image cache, the same cache that reloadImage
            // later fills.
            SVG svg = SVGParser.getSVGFromInputStream(bis, imageComponent.getImageCache());
            return processSVG(svg, context, imageComponent, zoomMatrix, referencedDocumentHandler);
        } catch (Exception e){
            Log.e(TAG, "Exception while Loading SVG:", e);
            return null;
        }finally {
            if (layerContainer.size() < 1) layerContainer.createAndActivateLayer(layerContainer.getFirstLayerName());
        }
    }

}
