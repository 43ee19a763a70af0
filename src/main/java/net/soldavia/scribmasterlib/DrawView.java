/*
 * Shows a layered vector drawing in an Android view and turns touch input into strokes, shapes,
 * fills, selections, pans and zooms. The first non-zero onSizeChanged builds the bitmap factory,
 * layer container, page container and helper components, runs queued setup work and then sets
 * isEverythingSetUp, which gates touch handling and background repaints. A drawing touch goes from
 * onTouchEvent through startStroke, continueStroke and finishStroke: movement and pressure filters
 * feed mPath, and a per-stroke form-mode strategy turns the path into a node on touch-up. Repaints
 * redraw each visible layer's nodes into a bottom, active or top bitmap, and drawOnCanvas layers
 * those bitmaps, the working path and the selection decoration over the page background. mPath,
 * canvasMatrix, the zoom matrix held by the page container and the scratch array matrixValues are
 * shared by the touch, repaint and scroll code.
 */
package net.soldavia.scribmasterlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.soldavia.scribmasterlib.commands.AddCommand;
import net.soldavia.scribmasterlib.commands.ManipulateCommand;
import net.soldavia.scribmasterlib.commands.TransformCommand;
import net.soldavia.scribmasterlib.components.ImageComponent;
import net.soldavia.scribmasterlib.components.LoadSaveComponent;
import net.soldavia.scribmasterlib.components.SelectionComponent;
import net.soldavia.scribmasterlib.filter.GridFilter;
import net.soldavia.scribmasterlib.filter.IMovementFilter;
import net.soldavia.scribmasterlib.filter.IPageMatrixFilter;
import net.soldavia.scribmasterlib.filter.IPostProcessingFilter;
import net.soldavia.scribmasterlib.filter.IPressureFilter;
import net.soldavia.scribmasterlib.filter.PageParameterMatrixFilter;
import net.soldavia.scribmasterlib.filter.PressureFilterFactory;
import net.soldavia.scribmasterlib.filter.SmoothFilter;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.LayerContainer;
import net.soldavia.scribmasterlib.page.PageContainer;
import net.soldavia.scribmasterlib.page.PageDecoration;
import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.strategies.DrawPathStrategyFactory;
import net.soldavia.scribmasterlib.strategies.FormModeStrategyFactory;
import net.soldavia.scribmasterlib.strategies.IFormModeStrategy;
import net.soldavia.scribmasterlib.svglib.SVGParser;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVG;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;
import net.soldavia.scribmasterlib.svglib.tree.SVGText;
import net.soldavia.scribmasterlib.tasks.FillTask;
import net.soldavia.scribmasterlib.utils.BitmapHelper;
import net.soldavia.scribmasterlib.utils.ImagingAlgorithms;

/**
 * DrawView displays the drawing and handles the drawing and touch interactions.
 */
public class DrawView extends View implements DrawingConstants
{

    /**
     * Margin added on every side of the drawing bounds before they are fitted to the view or an
     * export bitmap; it is multiplied by the page's pixels per millimetre, so at 10 px/mm the
     * bounds grow by 30 px on each side.
     */
    public static final float ZOOM_INSET = 3;
    public static final String TAG = DrawView.class.getName();

    /**
     * Bound to the screen-sized composite bitmap by recreateBitmapIfNecessary; onDraw renders the
     * whole scene into it and then copies that bitmap to the view in one draw.
     */
    protected final Canvas mergeCanvas = new Canvas();
    /**
     * Bound to the active layer's drawing bitmap at every stroke start, so drawPathToDrawingBitmap
     * can write finished path segments straight into that layer.
     */
    protected final Canvas bufferCanvas = new Canvas();
    /**
     * Used by startCaching to take a snapshot of the current scene into the composite bitmap,
     * which onDraw shows while the layer bitmaps are erased and redrawn.
     */
    protected final Canvas cacheCanvas = new Canvas();

    /**
     * Rebuilt from the page parameter in onPageParameterChange; it stays null until then, and
     * drawOnCanvas and the export code skip it while it is null.
     */
    protected PageDecoration pageDecoration;
    /**
     * Scratch rectangle reused in setCanvasBackground to map the page rectangle to screen
     * coordinates, so each frame avoids a new allocation.
     */
    protected final RectF tempRect = new RectF();
    /**
     * Matrix used to draw the layer bitmaps onto the view. During a pan or zoom gesture it holds
     * the change from the zoom the bitmaps were rendered at to the current zoom, so the old pixels
     * move with the fingers until a repaint. repaintDrawingStack(), startStroke and ACTION_UP
     * reset it to identity.
     */
    protected final Matrix canvasMatrix = new Matrix();
    /**
     * Touch position at the start of a drag or two-finger gesture; a pan moves the view by the
     * distance of the current position from this point.
     */
    protected final Point start = new Point();
    /**
     * Midpoint of the two fingers at ACTION_POINTER_DOWN, used as the fixed pivot for pinch
     * scaling.
     */
    protected final Point mid = new Point();

    /**
     * startX and startY hold the first filtered point of the stroke; mX and mY hold the last
     * accepted filtered point, which continueStroke measures distance from and finishStroke uses
     * to turn a tap into a dot.
     */
    protected float startX, startY, mX, mY;
    /**
     * Event time of the last accepted move; continueStroke passes the time since it to the
     * pressure filter as the period between samples.
     */
    protected long mTimestamp;

    /**
     * Created in initView from each constructor; holds the draw paint, fill paint, zoom-adjusted
     * draw paint and the paints used for bitmaps and page decoration.
     */
    protected PaintBucket paintBucket = null;
    /**
     * Set to true at the end of the first onSizeChanged with a non-zero size; while false,
     * onTouchEvent returns false and repaintDrawingStack(boolean) does nothing.
     */
    protected boolean isEverythingSetUp = false;
    /**
     * Recycled and set to null by manipulationDone when a finger gesture ends.
     */
    protected Bitmap selectionBitmap = null;
    protected String customPenPaintMarker = null;
    /**
     * Created in onSizeChanged from the view size and the detected hardware; startStroke asks it
     * for a new pressure filter for every stroke, so it must exist before any touch is handled.
     */
    protected PressureFilterFactory pressureFilterFactory;

    protected DrawViewConfiguration config = new DrawViewConfiguration();

    /** must not be null */
    protected PageParameter pageParameter = PageParameter.createPageParameter(PageParameter.PageSize.ENDLESS);

    /**
     * Receives this view so each strategy it creates can call back into it; createFormModeStrategy
     * is called once per stroke in startStroke.
     */
    protected final FormModeStrategyFactory formModeStrategyFactory = new FormModeStrategyFactory(this);

    /**
     * activities, which should be started after setup of the drawing area
     */
    protected final List<Runnable> processAfterSizeList = new ArrayList<Runnable>();

    /**
     * Reused for every drag step so a move event does not allocate a new matrix.
     */
    private final Matrix panMatrix = new Matrix();

    /** Applied when the pen is moved, before the data arrives in the SVG node. */
    private final ArrayList<IMovementFilter> movementFilters = new ArrayList<IMovementFilter>();

    /** Applied when the drawing object is finished drawing. */
    private final ArrayList<IPostProcessingFilter> postProcessingFilters = new ArrayList<IPostProcessingFilter>();
    /**
     * Path being drawn, in screen coordinates; finishStroke hands it to the strategy together with
     * the inverted zoom matrix, and the strategy builds the node in drawing coordinates from it.
     */
    protected SMPath mPath = null;
    /**
     * Number of path segments already written into the drawing bitmap; it is passed to mPath.draw
     * so the live path starts after the part that has already been flushed.
     */
    protected int beginWithPA = 0;
    /**
     * Created and filled by autodetect in initView; it decides whether a touch comes from a pen
     * and supplies the pen width threshold.
     */
    protected Hardware hardware = null;
    protected boolean useFillColorForPipette = false;
    /**
     * Event time of the most recent drag or zoom event; onTouchEvent starts or continues strokes
     * only when more than PAUSE_AFTER_ZOOM has passed since then, so lifting the fingers after a
     * zoom does not leave a stray stroke.
     */
    protected long lastZoom = 0;
    /**
     * Finger spacing at ACTION_POINTER_DOWN; the pinch scale factor is the current spacing divided
     * by it.
     */
    protected float oldDist = 1f;
    /**
     * True until a move farther than 2 px from the last point; finishStroke uses it to tell a tap
     * from a stroke.
     */
    protected boolean nomovement = true;
    /**
     * Element of a selected node that lies under the finger at stroke start, or null when the
     * touch did not hit a manipulation point.
     */
    protected Object manipulationObject = null;
    /**
     * Holds a clone of the node taken before manipulation together with the live node;
     * manipulationDone adds it to the undo history when the gesture ends.
     */
    protected ManipulateCommand manipulationCommand = null;
    /**
     * Selection rectangle captured when a touch starts on a scale handle of the selection
     * decoration.
     */
    protected RectF selectionRect = null;
    /**
     * True while onDraw should show the snapshot in the composite bitmap instead of compositing
     * the layers; startCaching sets it, and stopCaching and the end of a region repaint clear it.
     */
    protected boolean useCache = false;

    /**
     * Returns the pen width as it appears on screen: the width times the matrix's X scale, raised
     * to MINIMUM_STROKEWIDTH if smaller. For scale 2 and width 3 it returns 6. With a null or
     * identity matrix the width comes back unchanged and is not raised to the minimum.
     */
    public static float getScaledPenWidth(final Matrix zoomMatrix, final float penWidth)
    {
        float scaledPenWidth;
        if ((zoomMatrix == null) || zoomMatrix.isIdentity())
        {
            scaledPenWidth = penWidth;
        }
        else
        {
            // The Y scale is not read, so for a matrix with unequal X and Y scale only the
            // horizontal factor sets the width.
            final float[] matrixValues = new float[9];
            zoomMatrix.getValues(matrixValues);
            final float scale = matrixValues[Matrix.MSCALE_X] * penWidth;
            scaledPenWidth = scale < MINIMUM_STROKEWIDTH ? MINIMUM_STROKEWIDTH : scale;
        }
        return scaledPenWidth;
    }

    /** true, if touch input and drawing of the current path are suspended */
    protected boolean dontDrawPath = false;
    /** not null */
    protected FingerState mode = FingerState.NONE;
    /**
     * Finger spacing recorded at ACTION_POINTER_DOWN, used on every move to measure how much the
     * spacing has changed since the gesture began.
     */
    protected float previousDist = 0;

    /**
     * Touch position recorded at ACTION_POINTER_DOWN; with previousPosY it measures how far the
     * fingers have travelled, to tell a drag from a pinch.
     */
    protected float previousPosX = 0;
    protected float previousPosY = 0;

    /**
     * Receives errors, waiting-indicator requests, mode switches and zoom notifications; many
     * methods call it without a null check, so it must be set before touch input or loading.
     */
    protected SpecialEventListener specialEventListener = null;
    protected IReferencedDocumentHandler referencedDocumentHandler = null;
    protected ImageCache imageCache = null;
    /**
     * Created once in recreateComponents and kept across size changes, so its file name and
     * autosave flags survive a resize.
     */
    protected LoadSaveComponent loadSaveComponent = null;
    /**
     * Replaced on every size change, because it is built with the current view width and height.
     */
    protected ImageComponent imageComponent = null;
    /**
     * Replaced on every size change; references taken from getSelectionComponent before a resize
     * refer to the old instance.
     */
    protected SelectionComponent selectionComponent = null;

    /**
     * The most recent flood fill; floodFill and stopTasks cancel it while it is still running.
     */
    protected FillTask fillTask = null;

    /**
     * Every constructor ends in initView, which creates the paints, path and hardware detection;
     * the bitmaps and containers wait for onSizeChanged.
     */
    public DrawView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    public DrawView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public DrawView(final Context context)
    {
        super(context);
        initView();
    }

    /**
     * While set, onTouchEvent returns false, undo and redo refuse to act, and drawOnCanvas does
     * not draw the working path.
     */
    public void setDontDrawPath(final boolean dontDrawPath)
    {
        this.dontDrawPath = dontDrawPath;
    }

    public SelectionComponent getSelectionComponent()
    {
        return selectionComponent;
    }

    public String getCustomPenPaintMarker()
    {
        return customPenPaintMarker;
    }

    public void setCustomPenPaintMarker(final String customPenPaintMarker)
    {
        this.customPenPaintMarker = customPenPaintMarker;
    }

    public boolean isUseOneFingerToMoveCanvas()
    {
        return config.useOneFingerToMoveCanvas;
    }

    public void setUseOneFingerToMoveCanvas(final boolean useOneFingerToMoveCanvas)
    {
        config.useOneFingerToMoveCanvas = useOneFingerToMoveCanvas;
    }

    public IReferencedDocumentHandler getReferencedDocumentHandler()
    {
        return referencedDocumentHandler;
    }

    public void setReferencedDocumentHandler(final IReferencedDocumentHandler referencedDocumentHandler)
    {
        this.referencedDocumentHandler = referencedDocumentHandler;
    }

    /**
     * Null until the first onSizeChanged with a non-zero size creates it.
     */
    public PageContainer getPageContainer()
    {
        return pageContainer;
    }

    public IPageMatrixFilter getPageMatrixFilter()
    {
        return pageMatrixFilter;
    }

    public void setPageMatrixFilter(final IPageMatrixFilter pageMatrixFilter)
    {
        this.pageMatrixFilter = pageMatrixFilter;
    }

    protected PageContainer pageContainer;
    private IPageMatrixFilter pageMatrixFilter = null;

    public LoadSaveComponent getLoadSaveComponent()
    {
        return loadSaveComponent;
    }

    public ImageComponent getImageComponent()
    {
        return imageComponent;
    }

    public RectF getSelectionRect()
    {
        return selectionRect;
    }

    public ArrayList<IMovementFilter> getMovementFilter()
    {
        return movementFilters;
    }

    public Matrix getSelectionMatrix()
    {
        return selectionMatrix;
    }

    /**
     * Reads the page container's matrix, so it and every caller require that onSizeChanged has
     * created the page container.
     */
    public Matrix getZoomMatrix()
    {
        return pageContainer.getMatrix();
    }

    public void setZoomMatrix(final Matrix m)
    {
        pageContainer.setMatrix(m);
    }

    /**
     * Called when a pinch starts; later gesture steps start again from this saved zoom, so each
     * step applies the total change since the gesture began rather than adding up small steps.
     */
    public void saveZoomMatrix()
    {
        pageContainer.saveZoomMatrix();
    }

    /**
     * Called before every zoom transform in transformZoomOrObjectsAndDraw, so a pan of 40 px
     * applied to the saved matrix gives a 40 px total shift however many move events led to it.
     */
    public void loadSavedZoomMatrix()
    {
        pageContainer.loadSavedZoomMatrix();
    }

    public Object getManipulationObject()
    {
        return manipulationObject;
    }

    public void setManipulationObject(final Object manipulationObject)
    {
        this.manipulationObject = manipulationObject;
    }

    public ArrayList<IPostProcessingFilter> getPostProcessingFilter()
    {
        return postProcessingFilters;
    }

    /**
     * Adds a movement filter and removes an active smooth filter.
     */
    public void addMovementFilter(final IMovementFilter movementFilter)
    {
        // A smoothing post-processing filter and movement filters are kept apart: adding a
        // movement filter drops any SmoothFilter, and adding a SmoothFilter clears the movement
        // filters.
        removePostProcessingFilter(SmoothFilter.class);
        movementFilters.add(movementFilter);
    }

    /**
     * removes all movement filters
     */
    public void resetMovementFilter()
    {
        movementFilters.clear();
    }

    /**
     * Adds a post processing filter; a smooth filter removes all movement filters.
     */
    public void addPostProcessingFilter(final IPostProcessingFilter postProcessingFilter)
    {
        // The mirror rule of addMovementFilter: a SmoothFilter removes every movement filter
        // before it is added.
        if (postProcessingFilter instanceof SmoothFilter)
        {
            resetMovementFilter();
        }
        postProcessingFilters.add(postProcessingFilter);
    }

    /**
     * Matches the exact runtime class, not subclasses; when several instances of that class are
     * present, only the last one found in the list is removed.
     */
    public void removePostProcessingFilter(final Class filterClass)
    {
        IPostProcessingFilter found = null;
        for (final IPostProcessingFilter postProcessingFilter : postProcessingFilters)
        {
            if (postProcessingFilter.getClass() == filterClass)
            {
                found = postProcessingFilter;
            }
        }
        if (found != null)
        {
            postProcessingFilters.remove(found);
        }
    }

    /**
     * Uses the same exact class match as removePostProcessingFilter and stops at the first hit.
     */
    public boolean isPostProcessingFilterTypeActive(final Class filterClass)
    {
        boolean active = false;
        for (final IPostProcessingFilter postProcessingFilter : postProcessingFilters)
        {
            if (postProcessingFilter.getClass() == filterClass)
            {
                active = true;
                break;
            }
        }
        return active;
    };

    public boolean isUseFillColorForPipette()
    {
        return useFillColorForPipette;
    }

    public void setUseFillColorForPipette(final boolean useFillColorForPipette)
    {
        this.useFillColorForPipette = useFillColorForPipette;
    }

    public void resetPostProcessingFilters()
    {
        postProcessingFilters.clear();
    }

    /**
     * Returns true, if the DrawView is fully initialized and drawings may be loaded.
     */
    public boolean isEverythingSetUp()
    {
        return isEverythingSetUp;
    }

    protected BackgroundBitmapFactory bitmapFactory;
    protected LayerContainer layerContainer;

    public BackgroundBitmapFactory getBitmapFactory()
    {
        return bitmapFactory;
    }

    public List<Runnable> getProcessAfterSizeList()
    {
        return processAfterSizeList;
    }

    public void addProcessAfterSize(final Runnable runnable)
    {
        processAfterSizeList.add(runnable);
    }

    /**
     * Runs the queued runnables in the order they were added and then empties the list, so each
     * one runs once.
     */
    public void runAndRemoveProcessesAfterEverythingIsSetUp()
    {
        for (final Runnable runnable : processAfterSizeList)
        {
            runnable.run();
        }
        processAfterSizeList.clear();
    }

    public SpecialEventListener getSpecialEventListener()
    {
        return specialEventListener;
    }

    public void setSpecialEventListener(final SpecialEventListener specialEventListener)
    {
        this.specialEventListener = specialEventListener;
    }

    /**
     * @return current mode.
     */
    public FormMode getFormMode()
    {
        return formMode;
    }

    /**
     * FILL, TEXT and LINE clear the fill paint and reset noOutline, so those modes draw with the
     * outline paint and a later setPaint edits the draw paint. Every mode change also resets the
     * selection matrix.
     */
    public void setFormMode(final FormMode specialDrawMode)
    {
        formMode = specialDrawMode;
        if ((formMode == FormMode.FILL) || (formMode == FormMode.TEXT) || (formMode == FormMode.LINE))
        {
            config.noOutline = false;
            paintBucket.fillPaint = null;
        }
        resetSelectionMatrix();
    }

    public PaintBucket getPaintBucket()
    {
        return paintBucket;
    }

    /**
     * Reuses the existing matrix object when there is one, so any code holding the reference from
     * getSelectionMatrix sees the reset.
     */
    public void resetSelectionMatrix()
    {
        if (selectionMatrix == null)
        {
            selectionMatrix = new Matrix();
        }
        else
        {
            selectionMatrix.reset();
        }
    }

    @SuppressLint("NewApi")
    private void initDrawPaint()
    {
        if (paintBucket.drawPaint == null)
        {
            paintBucket.drawPaint = SMPaint.getDefaultPaint(getContext());
        }
        paintBucket.drawPaint.getPenStyle();
        config.noOutline = false;
    }

    public PenStyle getPenStyle()
    {
        // Falls back to DRAW when no draw paint exists yet.
        return paintBucket.drawPaint != null ? paintBucket.drawPaint.getPenStyle() : PenStyle.DRAW;
    }

    /**
     * Only acts when the style actually changes. Switching into ERASE first widens the current
     * draw paint by eraserStrokeWidthFactor, so a width of 4 with a factor of 3 becomes 12; a copy
     * of the paint with the new style is then installed through setPaint.
     */
    public void setPenStyle(final PenStyle penStyle)
    {
        if (penStyle != getPenStyle())
        {
            if ((penStyle == PenStyle.ERASE) && (getPaint().getPenStyle() != PenStyle.ERASE))
            {
                paintBucket.drawPaint.setStrokeWidth(paintBucket.drawPaint.getStrokeWidth() * config.eraserStrokeWidthFactor);
            }
            // getPaint returns the same draw paint that was widened just above, so the copy
            // carries the eraser width.
            final SMPaint paint = new SMPaint(getPaint());
            paint.setPenStyle(penStyle);
            setPaint(paint);
            initDrawPaint();
        }
    }

    /**
     * Delegated onPause() for the page background renderer
     */
    public void delegateOnPause()
    {
        if ((pageContainer != null) && pageContainer.hasBackgroundRenderer())
        {
            pageContainer.getPageBackgroundRenderer().onPause();
        }
    }

    /**
     * Delegated onResume() for the page background renderer
     */
    public void delegateOnResume()
    {
        if ((pageContainer != null) && pageContainer.hasBackgroundRenderer())
        {
            pageContainer.getPageBackgroundRenderer().onResume();
        }
    }

    /**
     * Delegated onDestroy() for the page background renderer
     */
    public void delegateOnDestroy()
    {
        if ((pageContainer != null) && pageContainer.hasBackgroundRenderer())
        {
            pageContainer.getPageBackgroundRenderer().onDestroy();
        }
    }

    /**
     * Save the paint
     */
    public void backupPaint()
    {
        // Stores the current draw paint in the paint bucket so restorePaint can bring it back
        // after a temporary tool change.
        paintBucket.backupPaint(paintBucket.drawPaint);
    }

    /**
     * Revert the paint settings
     */
    public SMPaint restorePaint()
    {
        // The restored paint becomes the draw paint, and initDrawPaint falls back to the default
        // paint if nothing was stored.
        paintBucket.drawPaint = paintBucket.restorePaint();
        initDrawPaint();
        return paintBucket.drawPaint;
    }

    /**
     * Chooses which strategy startStroke creates and how touch and drawing behave; FREEHAND is the
     * starting mode.
     */
    private FormMode formMode = FormMode.FREEHAND;

    private FormMode backedUpFormMode = FormMode.FREEHAND;

    private PressureNormalizer pressureNormalizer = null;

    private IFormModeStrategy formModeStrategy;

    /**
     * Stores the current mode for restoreFormMode and returns it unchanged.
     */
    public FormMode backupFormMode()
    {
        backedUpFormMode = formMode;
        return formMode;
    }

    /**
     * Returns to the stored mode, or to FREEHAND when the mode has not changed since the backup.
     * For example, backing up SELECTION, switching to TEXT and restoring gives SELECTION;
     * restoring while still in SELECTION gives FREEHAND.
     */
    public FormMode restoreFormMode()
    {
        if (formMode == backedUpFormMode)
        {
            formMode = FormMode.FREEHAND;
        }
        else
        {
            formMode = backedUpFormMode;
        }
        return formMode;
    }

    /**
     * Can be null.
     */
    public LayerContainer getLayerContainer()
    {
        return layerContainer;
    }

    /**
     * Turns fill on or off using the current draw colour as the fill colour, or black when no draw
     * paint exists yet.
     */
    public void useFillPaint(final boolean useFillPaint)
    {
        if (paintBucket.drawPaint != null)
        {
            paintBucket.useFillPaint(useFillPaint, paintBucket.drawPaint.getColor());
        }
        else
        {
            paintBucket.useFillPaint(useFillPaint, Color.BLACK);
        }
    }

    public void deleteStacks()
    {
        layerContainer.getDrawableObjectsContainer().deleteStacks();
    }

    /**
     * Marks the document for autosave and starts a full background repaint with the waiting
     * indicator.
     */
    public void deleteSelected()
    {
        layerContainer.deleteSelected();
        loadSaveComponent.setNeedsAutosave(true);
        repaintDrawingStack(true);
    }

    /**
     * Rotates the selected objects by the given angle, marks the document for autosave and
     * repaints the whole stack in the background.
     */
    public void rotateSelected(final float degree)
    {
        layerContainer.rotateSelected(degree);
        loadSaveComponent.setNeedsAutosave(true);
        repaintDrawingStack(true);
    }

    /**
     * Reset by setFormMode, reloadImage and when a manipulation point is hit at stroke start.
     */
    protected Matrix selectionMatrix = new Matrix();
    protected RectF bounds = new RectF();

    /**
     * places the text at given location.
     *
     * @param locationX
     *            screen location in pixels
     * @param locationY
     *            screen location in pixels
     */
    public void placeText(final String text, final float textSize, final float locationX, final float locationY)
    {
        final SVGText textNode = new SVGText();
        loadSaveComponent.setNeedsAutosave(true);
        final Matrix invertedMatrix = new Matrix();
        getZoomMatrix().invert(invertedMatrix);
        final float[] pos = new float[]
        {
                locationX , locationY
        };
        invertedMatrix.mapPoints(pos);

        // The text uses a copy of the draw paint, so later paint changes do not alter the placed
        // text.
        final SMPaint textPaint = new SMPaint(paintBucket.drawPaint);
        final int actualTextSizePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                textSize, getResources().getDisplayMetrics());
        textNode.setText(text, pos[0], pos[1], textPaint, textSize);

        final AddCommand addNodeCommand = new AddCommand(textNode);
        layerContainer.addAndExecuteCommand(addNodeCommand);

        // measure returns the text's area in drawing coordinates; the region repaint maps it
        // through the zoom itself.
        regionRect = textNode.measure();
        repaintDrawingStack(regionRect, false, true);

        layerContainer.deselectAll();
        layerContainer.addSelected(textNode);
        specialEventListener.switchToSelectionMode(false);
        loadSaveComponent.setNeedsAutosave(true);

        nomovement = true;
        // Clears any stroke started by the tap that placed the text, so it is not drawn or
        // committed later.
        mPath.reset();

    }

    public void colorSelected(final int color)
    {
        selectionComponent.colorSelected(color);
    }

    public void alphaSelected(final int alpha)
    {
        selectionComponent.alphaSelected(alpha);
    }

    /**
     * Touch input, undo and redo are suspended while the selection is simplified; the completion
     * runnable hides the waiting indicator, resumes input, marks the document for autosave and
     * repaints.
     */
    public void simplifySelected()
    {
        dontDrawPath = true;
        selectionComponent.simplifySelected(
                getZoomMatrix(),
                specialEventListener,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        specialEventListener.onCancelWaiting();
                        dontDrawPath = false;
                        loadSaveComponent.setNeedsAutosave(true);
                        repaintDrawingStack(true);
                    }
                });
    }

    public void toggleShowManipulationPoints()
    {
        // Flips the current setting of the selection component that exists now; a resize replaces
        // that component.
        selectionComponent.setShowManipulationPoints(!selectionComponent.isShowManipulationPoints());
    }

    public void setShowManipulationPoints(final boolean show)
    {
        selectionComponent.setShowManipulationPoints(show);
    }

    /**
     * Clears the selection and repaints the whole stack in the background with the waiting
     * indicator.
     */
    public void deselectAll()
    {
        layerContainer.deselectAll();
        repaintDrawingStack(true);
    }

    /**
     * @return the paint object currently in use
     */
    public SMPaint getPaint()
    {
        return paintBucket == null ? null : paintBucket.drawPaint;
    }

    /**
     * Set the paint style.
     *
     * @param paint
     *            the paint style
     */
    public void setPaint(final SMPaint paint)
    {
        if (config.noOutline)
        {
            paintBucket.fillPaint = new SMPaint(paint);
        }
        else
        {
            paintBucket.drawPaint = new SMPaint(paint);
            mPath.setPenStyle(paint.getPenStyle());
        }
    }

    /**
     * initialize component
     */
    private void initView()
    {
        isEverythingSetUp = false;
        DrawPathStrategyFactory.initFactory(getContext());
        if (mPath == null)
        {
            mPath = new SMPath();
        }
        hardware = new Hardware();
        hardware.autodetect(getContext());
        pressureNormalizer = new PressureNormalizer(getContext());
        paintBucket = new PaintBucket(getContext());
        pageRect = new Rect();
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        imageCache = ImageCache.getImageCache(getContext());
    }

    /**
     * @return true, if a pen has been detected as input device
     */
    public boolean hasPen()
    {
        return hardware.hasPen();
    }

    /**
     * @param fireChangeEvent
     *            true, if the result should be set as zoom matrix
     */
    public Matrix centerAndScaleImage(final boolean repaintDrawingStack, final boolean fireChangeEvent)
    {
        final RectF drawingBounds = layerContainer.getBounds();
        drawingBounds.inset(-ZOOM_INSET * pageParameter.getPixelPerMM(), -ZOOM_INSET * pageParameter.getPixelPerMM());
        final RectF canvas = new RectF(0, 0, getWidth(), getHeight());
        if (getPageParameter().getRefDocument() != null)
        {
            /* include whole page */
            final RectF page = new RectF(0, 0, pageParameter.getWidth() * pageParameter.getPixelPerMM(), pageParameter.getHeight() * pageParameter.getPixelPerMM());
            drawingBounds.union(page);
        }
        final Matrix scaleMatrix = new Matrix();
        // ScaleToFit.CENTER uses the smaller of the two axis ratios, so the whole area stays
        // visible and the spare space is split evenly on both sides.
        scaleMatrix.setRectToRect(drawingBounds, canvas, Matrix.ScaleToFit.CENTER);
        /* center and scale to fit page */
        if (fireChangeEvent)
        {
            setZoomMatrix(scaleMatrix);
        }
        if (repaintDrawingStack)
        {
            repaintDrawingStack();
        }
        return scaleMatrix;
    }

    /**
     * Applies the zoom at once; nothing is repainted here, so the caller must repaint for the
     * bitmaps to match.
     */
    public void setViewportTo(final RectF bounds)
    {
        final RectF canvas = new RectF(0, 0, getWidth(), getHeight());
        final Matrix scaleMatrix = new Matrix();
        scaleMatrix.setRectToRect(bounds, canvas, Matrix.ScaleToFit.CENTER);
        /* center and scale to fit page */
        setZoomMatrix(scaleMatrix);
    }

    /**
     * @param threshold
     *            max. pressure, that a non-pen device can achieve
     */
    public void setPenWidthThreshold(final float threshold)
    {
        if (hardware != null)
        {
            hardware.setPenWidthThreshold(threshold);
        }
    }

    public void zoomToPage()
    {
        setZoomMatrix(PageParameterMatrixFilter.zoomToPage(getWidth(), getHeight(), pageParameter));
    }

    public void zoomToPageWidth()
    {
        setZoomMatrix(PageParameterMatrixFilter.zoomToPageWidth(getWidth(), pageParameter));
    }

    /**
     * Overwrites only the two scale entries and keeps the translation, so scale 1 with translation
     * (50, 20) and factor 2 becomes scale 2 with translation (50, 20), which zooms around the
     * view's top-left origin rather than its centre.
     */
    public void zoomFactor(final float factor)
    {
        final Matrix zoomMatrix = getZoomMatrix();
        final float[] values = new float[9];
        zoomMatrix.getValues(values);
        values[Matrix.MSCALE_X] = factor;
        values[Matrix.MSCALE_Y] = factor;
        zoomMatrix.setValues(values);
        setZoomMatrix(zoomMatrix);
    }

    public Matrix getViewportToExportResolutionMatrix(final int outputWidth, final int outputHeight)
    {
        return getViewportToExportResolutionMatrix(outputWidth, outputHeight, false);
    }

    /**
     * @param outputWidth
     * @param outputHeight
     * @param wholePage
     *            include the whole page in any case
     */
    public Matrix getViewportToExportResolutionMatrix(final int outputWidth, final int outputHeight, final boolean wholePage)
    {
        final Matrix scaleMatrix = new Matrix();
        final RectF drawingBounds = layerContainer.getBounds();
        drawingBounds.inset(-ZOOM_INSET * pageParameter.getPixelPerMM(), -ZOOM_INSET * pageParameter.getPixelPerMM());
        final RectF canvas = new RectF(0, 0, outputWidth, outputHeight);
        if ((getPageParameter().getRefDocument() != null) || (wholePage && !pageParameter.getPageSize().equals(PageParameter.PageSize.ENDLESS)))
        {
            /* include whole page */
            final RectF page = new RectF(0, 0, pageParameter.getWidth() * pageParameter.getPixelPerMM(), pageParameter.getHeight() * pageParameter.getPixelPerMM());
            drawingBounds.union(page);
        }
        scaleMatrix.setRectToRect(drawingBounds, canvas, Matrix.ScaleToFit.CENTER);
        /* center and scale to fit page */
        return scaleMatrix;
    }

    /**
     * reloads the given image.
     */
    protected void reloadImage(final SVGImage node, final Context context, final boolean useBackgroundBitmap)
    {
        imageComponent.reloadImage(node, context, useBackgroundBitmap, getZoomMatrix());
        resetSelectionMatrix();
    }

    /**
     * The page parameter from the file is applied first so metrics and loading see the new page; a
     * background colour from the file is set without a repaint, and onPageParameterChange then
     * rebuilds the page rectangle, decoration and matrix filter.
     */
    public synchronized void processSVG(final SVG svg, final Context context) throws IOException
    {
        if (svg.getPageParameter() != null)
        {
            setPageParameter(svg.getPageParameter());
        }
        setMetricsInPageParameter();
        loadSaveComponent.processSVG(svg, context, imageComponent, getZoomMatrix(), referencedDocumentHandler);
        if (svg.getBackgroundColor() != null)
        {
            setCanvasBackgroundColor(svg.getBackgroundColor(), false);
        }
        onPageParameterChange();
    }

    /**
     * With keepDrawing the previous layers are captured before loading and put back in front of
     * the loaded ones; the previous active layer is then reactivated. The metrics and page-change
     * steps run last so they use the final page parameter.
     */
    public void loadSVGFromResource(final Context context, final Resources resources, final int resourceId, final boolean keepDrawing) throws IOException
    {
        final Layer activeLayer = layerContainer.getActiveLayer();
        List<Layer> oldLayers = null;
        if (keepDrawing)
        {
            oldLayers = layerContainer.getLayers();
        }
        final PageParameter pageParameter = loadSaveComponent.loadSVGFromResource(context, resources, resourceId, imageComponent, getZoomMatrix(), referencedDocumentHandler);
        if (pageParameter != null)
        {
            setPageParameter(pageParameter);
        }

        restoreLayers(oldLayers, layerContainer);

        if (keepDrawing && (activeLayer != null))
        {
            layerContainer.setActiveLayer(activeLayer);
        }

        setMetricsInPageParameter();
        onPageParameterChange();
    }

    /**
     * Reversing and then inserting each layer at index 0 keeps the old order in front: old [A, B]
     * becomes [B, A], inserting B gives [B, loaded...], inserting A gives [A, B, loaded...].
     * Collections.reverse changes the passed list in place.
     */
    private void restoreLayers(@Nullable final List<Layer> oldLayers, final LayerContainer layerContainer)
    {
        if (oldLayers != null)
        {
            Collections.reverse(oldLayers);
            for (final Layer layer : oldLayers)
            {
                layerContainer.getLayers().add(0, layer);
            }
        }
    }

    public synchronized void loadSVG(final String fileName, final Context context) throws IOException
    {
        final PageParameter pageParameter = loadSaveComponent.loadSVG(fileName, context, imageComponent, getZoomMatrix(), referencedDocumentHandler);
        if (pageParameter != null)
        {
            setPageParameter(pageParameter);
        }
        setMetricsInPageParameter();
        onPageParameterChange();
    }

    /**
     *
     * @param imagePathUri
     * @param context
     * @param keepDrawing
     * @throws IOException
     */
    public synchronized void loadImage(final Uri imagePathUri, final Context context, final boolean keepDrawing) throws IOException
    {
        // if myLooper() == mainLooper(), it is executed in main thread
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            Log.e(TAG, "loadImage should not be executed in main thread!");
        }
        List<Layer> oldLayers = null;
        if (imagePathUri == null)
        {
            throw new FileNotFoundException();
        }
        deleteCanvas();

        final String imagePathString = BitmapHelper.getImagePath(imagePathUri, context);
        try
        {
            // The extension check is case-insensitive, so "PLAN.SVG" is also parsed as a drawing.
            if ((imagePathString != null) && (imagePathString.toLowerCase().endsWith(".svg") || imagePathString.toLowerCase().endsWith(".hwsm")))
            {
                if (keepDrawing)
                {
                    oldLayers = layerContainer.getLayers();
                }
                final File svgFile = new File(imagePathString);
                final FileInputStream is = new FileInputStream(svgFile);
                processSVG(SVGParser.getSVGFromInputStream(new BufferedInputStream(is), imageCache), context);
            }
            else
            {
                final BitmapFactory.Options options = new BitmapFactory.Options();

                if (imagePathString != null)
                {
                    final SVGImage imageNode = new SVGImage();
                    imageNode.setPath(imagePathString);
                    reloadImage(imageNode, context, true);
                    final AddCommand addNodeCommand = new AddCommand(imageNode);
                    layerContainer.addAndExecuteCommand(addNodeCommand);
                    loadSaveComponent.setNeedsAutosave(true);
                    layerContainer.deselectAll();
                    layerContainer.addSelected(imageNode);
                    specialEventListener.switchToSelectionMode(false);
                    layerContainer.clearBitmaps();
                    repaintDrawingStack();
                }
                else
                { // load as bitmap
                    addBitmap(BitmapHelper.decodeSampledBitmap(imagePathUri, getWidth(), getHeight(), options, context));
                }
            }
        }
        finally
        {
            if (layerContainer.size() < 1)
            {
                layerContainer.createAndActivateLayer(layerContainer.getFirstLayerName());
            }
            restoreLayers(oldLayers, layerContainer);
        }
    }

    /**
     * Wraps the bitmap in an image node placed at the current zoom translation, adds it through an
     * undoable command, selects only it and repaints everything. The switch to selection mode is
     * posted to the main thread because this method is also reached from loadImage, which is meant
     * to run off the main thread.
     */
    public void addBitmap(final Bitmap imageBitmap)
    {
        final SVGImage imageNode = new SVGImage();
        imageCache.setBitmapIntoSVGImage(imageNode, imageBitmap);
        // place the image at the current scroll offset
        final Matrix transform = new Matrix();
        // Writes into the shared matrixValues array, which the touch and scroll code also read and
        // write.
        getZoomMatrix().getValues(matrixValues);
        // The image is placed at the zoom matrix translation.
        transform.postTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
        // Only the translation is taken from the zoom; with translation (-120, 40) the image sits
        // at (-120, 40) and is not scaled by the current zoom.
        imageNode.setMatrix(transform);

        final AddCommand addNodeCommand = new AddCommand(imageNode);
        layerContainer.addAndExecuteCommand(addNodeCommand);
        loadSaveComponent.setNeedsAutosave(true);
        layerContainer.deselectAll();
        layerContainer.addSelected(imageNode);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                specialEventListener.switchToSelectionMode(false);

            }
        });

        layerContainer.clearBitmaps();
        repaintDrawingStack();
    }

    /**
     * Posts even when already on the main thread, so the runnable runs after the current call
     * returns.
     */
    protected void runOnUiThread(final Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    };

    /**
     * Do things after size is set
     */
    @Override
    protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight)
    {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if ((newWidth != 0) && (newHeight != 0))
        {
            // create new bitmap with the new size
            if ((bitmapFactory == null) || (bitmapFactory.getCanvasWidth() != newWidth) || (bitmapFactory.getCanvasHeight() != newHeight))
            {
                bitmapFactory = new BackgroundBitmapFactory(newWidth, newHeight);
            }

            try
            {
                if (layerContainer == null)
                {
                    layerContainer = new LayerContainer(bitmapFactory);
                }
                if (pageContainer == null)
                {
                    pageContainer = new PageContainer(layerContainer, pageParameter);
                }
                if (layerContainer.size() == 0)
                {
                    layerContainer.createAndActivateLayer(layerContainer.getNextLayerName());
                }
                else
                {
                    // Existing layers keep their objects but get bitmaps of the new size from the
                    // new factory.
                    layerContainer.resetBitmapAndFactory(bitmapFactory);
                }
                // The image and selection components are recreated on every size change, so
                // references to the previous instances go stale. The load/save component is kept,
                // with its unsaved-changes flag and file name.
                recreateComponents();

            }
            catch (final IOException e)
            {
                // Errors are only logged and reported when a listener is set; setup then continues
                // with the bitmap and repaint steps.
                if (specialEventListener != null)
                {
                    Log.e(TAG, "layerOperator", e);
                    specialEventListener.onException(e);
                }
            }
            // The composite bitmap must match the new size before any repaint or onDraw uses it.
            recreateBitmapIfNecessary();
            try
            {
                // On the first layout isEverythingSetUp is still false here, so this call does
                // nothing; a failure on a later resize is reported and ends onSizeChanged before
                // the metrics and setup flag are updated.
                repaintDrawingStack(true);
            }
            catch (final Throwable t)
            {
                if (t.getMessage() != null)
                {
                    Log.e(TAG, t.getMessage(), t);
                }
                if (specialEventListener != null)
                {
                    specialEventListener.onException(t);
                }
                return;
            }
            canvasRect = new Rect(0, 0, newWidth, newHeight);
            // Android's density baseline is 160 dpi, so a 480 dpi screen gives 3 pixels per dp.
            getConfig().pixelsForDp = getResources().getDisplayMetrics().densityDpi / 160f;
            getConfig().pixelPerMM = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
            getConfig().pixelPerPT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1, getResources().getDisplayMetrics());
            // The default text size, STD_TEXT_SIZE points converted to pixels, is applied only
            // while no size has been set, so a size chosen earlier survives a resize.
            if (getConfig().getTextSize() == 0)
            {
                getConfig().setTextSize(STD_TEXT_SIZE * getConfig().getPixelPerPT());
            }
            setMetricsInPageParameter();

            // Queued work runs before the pressure filter factory exists and before
            // isEverythingSetUp is set, so it still sees the view as not set up.
            runAndRemoveProcessesAfterEverythingIsSetUp();
            pressureFilterFactory = new PressureFilterFactory(getWidth(), getHeight(), hardware);
            isEverythingSetUp = true;
        }
    }

    /**
     * The load/save component is created only once; image and selection components are rebuilt
     * with the current size and containers.
     */
    protected void recreateComponents()
    {
        if (loadSaveComponent == null)
        {
            loadSaveComponent = new LoadSaveComponent(layerContainer, pageContainer);
        }
        imageComponent = new ImageComponent(getWidth(), getHeight(), layerContainer, specialEventListener, imageCache);
        selectionComponent = new SelectionComponent(getContext(), pageContainer, config);
    }

    /**
     * Copies the display metrics and view size into the current page parameter; before the first
     * size change the metrics are whatever the configuration held initially.
     */
    protected void setMetricsInPageParameter()
    {
        pageParameter.setPixelPerMM(getConfig().pixelPerMM);
        pageParameter.setPixelPerPT(getConfig().pixelPerPT);
        pageParameter.setScreenWidth(getWidth());
        pageParameter.setScreenHeight(getHeight());
    }

    /**
     * @return a new Bitmap containing the current effective drawing
     * @throws IOException
     */
    public Bitmap getDrawingAsNewBitmap() throws IOException
    {
        final Canvas canvas = new Canvas();
        final Bitmap bitmap = getBitmapFactory().createCanvasBitmap();
        canvas.setBitmap(bitmap);
        drawOnCanvas(canvas, true, true);
        return bitmap;
    }

    /**
     * Delete the layout
     */
    public void deleteCanvas()
    {
        if ((getWidth() != 0) && (getHeight() != 0))
        {
            try
            {
                resetBitmapAndFactory();
            }
            catch (final IOException e)
            {
                if (specialEventListener != null)
                {
                    Log.e(TAG, "deleteCanvas", e);
                    specialEventListener.onException(e);
                }
            }
            mPath = new SMPath();
        }
    }

    /**
     * Gives every layer fresh bitmaps from the current factory and then makes sure the composite
     * bitmap matches its size.
     */
    protected void resetBitmapAndFactory() throws IOException
    {
        // bitmaps creation
        layerContainer.resetBitmapAndFactory(bitmapFactory);
        recreateBitmapIfNecessary();
    }

    /**
     * Reuses the composite bitmap unless its size differs from the factory's, and rebinds
     * mergeCanvas either way, since the bitmap may have been set to null by freeRessources.
     */
    protected void recreateBitmapIfNecessary()
    {
        try
        {
            if ((bitmap == null) || bitmapFactory.areDimensionsDifferent(bitmap))
            {
                bitmap = bitmapFactory.createCanvasBitmap();
            }
            mergeCanvas.setBitmap(bitmap);
        }
        catch (final IOException e)
        {
            if (specialEventListener != null)
            {
                Log.e(TAG, "recreateBitmap", e);
                specialEventListener.onException(e);
            }
        }
    }

    /**
     * @param whitelistedPackage String with package name of application that should receive broadcast
     * @return Intent, or null without hardware information
     */
    public Intent getNvidiaBroadcastIntent(final String whitelistedPackage)
    {
        // Returns null when no hardware detection exists.
        return hardware != null ? hardware.getNvidiaBroadcastIntent(whitelistedPackage) : null;
    }

    /**
     * Sets the last file name and notifies the listener about the changed document title.
     */
    public void setLastFilename(final String fileName)
    {
        loadSaveComponent.setLastFileName(fileName);
        specialEventListener.onDocumentTitleChanged();
    }

    /**
     * @return the paint used to draw the page decoration
     */
    public Paint getPageDecorationColor()
    {
        return paintBucket.pageDecorationPaint;
    }

    /**
     * Set the color used to draw the page decoration
     *
     * @param c
     *            color
     */
    public void setPageDecorationColor(final int c)
    {
        paintBucket.pageDecorationPaint.setColor(c);
    }

    /**
     * Clears layers and file name, creates a first layer, wipes bitmaps and undo stacks, resets
     * zoom and background, and repaints. The autosave flag is cleared last, so the emptied
     * document does not count as changed; if creating the first layer fails, the method stops
     * after reporting the error.
     */
    public void deleteAll()
    {
        loadSaveComponent.setLastFileName(null);
        layerContainer.clear();
        loadSaveComponent.setNoAutosaveInThisSession(false);
        try
        {
            layerContainer.createAndActivateLayer(layerContainer.getFirstLayerName());
        }
        catch (final IOException e)
        {
            if (specialEventListener != null)
            {
                Log.e(TAG, "deleteAll", e);
                specialEventListener.onException(e);
            }
            return;
        }
        deleteCanvas();
        deleteStacks();

        resetZoom();
        setCanvasBackgroundColor(Color.TRANSPARENT, false);
        repaintDrawingStack(true);
        loadSaveComponent.setNeedsAutosave(false);
    }

    /**
     * Writes the path segments not yet flushed, from beginWithPA on, into the active layer's
     * bitmap with the zoom-adjusted paint; an empty path is skipped.
     */
    protected void drawPathToDrawingBitmap()
    {
        if (mPath.getSize() > 0)
        {
            mPath.draw(bufferCanvas, paintBucket.drawPaintZoomedWidth, paintBucket.fillPaint, beginWithPA);
        }
    }

    /**
     * Export with forceTransparent and a transparent background clears the canvas to transparent
     * pixels. Otherwise transparent counts as white. On screen, a page that is not endless gets a
     * light grey surround, the page rectangle mapped through the zoom is filled with the
     * decoration and page background paints, and later drawing is clipped to it.
     */
    protected void setCanvasBackground(final Canvas canvas, final boolean forExport, final boolean forceTransparent)
    {
        int currentCanvasBackgroundColor = getCanvasBackgroundColor();
        if (forExport && (currentCanvasBackgroundColor == Color.TRANSPARENT) && forceTransparent)
        {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        else
        {
            if (currentCanvasBackgroundColor == Color.TRANSPARENT)
            {
                currentCanvasBackgroundColor = Color.WHITE;
            }
            if (!forExport && (pageParameter.getWidth() != Float.MAX_VALUE))
            {
                canvas.drawColor(Color.LTGRAY);
                tempRect.set(pageRect);
                getZoomMatrix().mapRect(tempRect);
                canvas.drawRect(tempRect, paintBucket.pageDecorationPaint);
                canvas.drawRect(tempRect, paintBucket.onpageBackgroundColor);
                canvas.clipRect(tempRect);
            }
            else
            {
                canvas.drawColor(currentCanvasBackgroundColor);
            }
        }
    }

    /**
     * Page size in pixels for a page with finite width; set by onPageParameterChange and left
     * unchanged for endless pages.
     */
    protected Rect pageRect;
    protected Rect canvasRect;

    /**
     * Draw the current view of the drawing to the canvas and other decorations like the page border
     *
     * @param canvas
     *            the canvas to draw on
     * @param forExport
     *            true, if drawn for export
     * @param forceTransparent
     *            true, if the background should be transparent
     */
    public final void drawOnCanvas(final Canvas canvas, final boolean forExport, final boolean forceTransparent)
    {
        canvas.save();
        setCanvasBackground(canvas, forExport, forceTransparent);
        if (pageDecoration != null)
        {
            pageDecoration.drawDecoration(canvas, getZoomMatrix(), paintBucket.pageDecorationPaint, forExport);
        }

        try
        {
            canvas.restore();
        }
        catch (final Throwable e)
        {
            Log.e(TAG, "error in canvas.restore(): ", e);
        }

        Bitmap bitmap = layerContainer.getBottomBitmap();
        if (bitmap != null)
        {
            // The bottom bitmap also holds the rendered page background, so it is drawn whenever a
            // background renderer exists even if no layer below the active one needs drawing.
            if (layerContainer.needsDrawing(LayerContainer.RelativeLayerPosition.BOTTOM) || pageContainer.hasBackgroundRenderer())
            {
                // Draw the saved path
                canvas.drawBitmap(bitmap, canvasMatrix, paintBucket.bitmapPaint);
            }
        }

        bitmap = layerContainer.getDrawingBitmap();
        if (bitmap != null)
        {
            // Each time a bufferable path reaches a multiple of BUFFER_SEGMENTS segments, the
            // finished part is written into the layer bitmap and the live drawing restarts there,
            // which keeps the cost of drawing the live path bounded. An empty path also matches,
            // but nothing is drawn and the start index stays 0.
            if (mPath.isBufferable() && ((mPath.getSize() % BUFFER_SEGMENTS) == 0))
            {
                drawPathToDrawingBitmap();
                beginWithPA = mPath.getSize();
            }

            // Assumes an active layer exists whenever a drawing bitmap does.
            paintBucket.bitmapAlphaPaint.setAlpha(layerContainer.getActiveLayer().getAlpha());
            // Draw the saved path
            canvas.drawBitmap(bitmap, canvasMatrix, paintBucket.bitmapAlphaPaint);
            // Draw the working path
            if (!dontDrawPath && (formMode != FormMode.SELECTION))
            {
                // draw current path only, if not in selection mode
                mPath.draw(canvas, paintBucket.drawPaintZoomedWidth, paintBucket.fillPaint, beginWithPA);
            }
        }

        bitmap = layerContainer.getTopBitmap();
        if (bitmap != null)
        {
            if (layerContainer.needsDrawing(LayerContainer.RelativeLayerPosition.TOP))
            {
                // Draw the saved path
                canvas.drawBitmap(bitmap, canvasMatrix, paintBucket.bitmapPaint);
            }
        }

        // Selection handles appear only on screen and while no finger gesture is in progress; the
        // dashed lasso is drawn in selection mode whether or not the target is an export.
        if (!forExport && (formMode == FormMode.SELECTION) && (mode == FingerState.NONE))
        {
            selectionComponent.drawSelectionDecoration(canvas, getZoomMatrix());
        }

        if (formMode == FormMode.SELECTION)
        {
            selectionComponent.drawDashedSelectionPath(canvas, mPath);
        }
    }

    public void resizeView()
    {
        deleteCanvas();
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        if (layerContainer != null)
        {
            if (useCache && (bitmap != null))
            {
                canvas.drawBitmap(bitmap, 0, 0, paintBucket.bitmapPaint);
            }
            else
            {
                if ((mPath.getSize() > 0) && (formMode == FormMode.FREEHAND) && !getPenStyle().useBufferBitmap())
                {
                    drawOnCanvas(canvas, false, true);
                }
                else if (bitmap != null)
                {
                    drawOnCanvas(mergeCanvas, false, true);
                    canvas.drawBitmap(bitmap, 0, 0, paintBucket.bitmapPaint);
                }
                if (formModeStrategy != null)
                {
                    formModeStrategy.drawCursor(canvas);
                }

            }
        }
    }

    /**
     * transforms either the zoom or the selected objects of the active layer
     *
     * @param transform
     * @param zoomOrObjects
     *            true to transform the selected objects, false to transform the zoom
     * @return the executed transform command or null
     */
    public TransformCommand transformZoomOrObjectsAndDraw(final Matrix transform, final boolean zoomOrObjects)
    {
        TransformCommand transformCommand = null;
        for (final Layer layer : layerContainer)
        {
            final ArrayList<Node> target = new ArrayList<Node>();
            if (zoomOrObjects && (layer == layerContainer.getActiveLayer()))
            {
                for (final Node node : layer.getDrawableObjects())
                {
                    if (layerContainer.isSelected(node))
                    {
                        target.add(node);
                    }
                }
            }
            else if (!zoomOrObjects)
            {
                // The zoom branch runs inside the layer loop, so it repeats once for every layer.
                loadSavedZoomMatrix();
                final Matrix oldMatrix = new Matrix(getZoomMatrix());
                getZoomMatrix().postConcat(transform);
                if (pageMatrixFilter != null)
                {
                    final Matrix oldMatrixI = new Matrix();
                    oldMatrix.invert(oldMatrixI);
                    final Matrix filteredMatrix = pageMatrixFilter.filterResultMatrix(getZoomMatrix(), pageParameter);
                    setZoomMatrix(filteredMatrix);

                    // canvasMatrix becomes the inverse of the old zoom followed by the filtered
                    // new zoom, so pixels rendered at the old zoom land where the new zoom puts
                    // them: old scale 1 and filtered scale 2 give canvasMatrix scale 2.
                    oldMatrixI.postConcat(filteredMatrix);
                    canvasMatrix.set(oldMatrixI);
                }
                else
                {
                    canvasMatrix.set(transform);
                }
            }

            if (target.size() > 0)
            {
                transformCommand = new TransformCommand(target, transform, false, config.scaleLineWidth);
                layer.getDrawableObjects().addAndExecuteCommand(transformCommand);
            }
        }
        refreshDrawingAndInvalidate();
        awakenScrollBars();
        return transformCommand;
    }

    /**
     * Flushes pending path segments into the layer bitmap before asking for a redraw, so the view
     * never shows a segment that is in neither place.
     */
    protected void refreshDrawingAndInvalidate()
    {
        drawPathToDrawingBitmap();
        invalidate();
    }

    /**
     * The colour is stored in the page parameter, so it is replaced whenever a new page parameter
     * is set.
     */
    public void setCanvasBackgroundColor(final int backgroundColor, final boolean repaint)
    {
        pageParameter.setBackgroundColor(backgroundColor);
        if (repaint)
        {
            repaintDrawingStack(true);
        }
    }

    public int getCanvasBackgroundColor()
    {
        return pageParameter.getBackgroundColor();
    }

    /**
     * resets the zoom to normal (i.e. zoom 1 and no scroll)
     */
    public void resetZoom()
    {
        pageContainer.setMatrix(new Matrix());
    }

    /**
     * Scratch rectangle for the screen-space repaint region; reused between calls.
     */
    private RectF regionRect = new RectF();
    /**
     * Shared scratch array for reading matrix values in addBitmap, gesture handling and the scroll
     * computations; getZoomFactor and the pinch code replace it with a fresh array.
     */
    private float[] matrixValues = new float[9];

    /**
     * @param invalidate
     *            true, if a the invalidate method should be called.
     * @param waitevent
     *            true, if there should be a wait window during the calculation
     */
    public void repaintDrawingStack(final RectF rect, final boolean waitevent, final boolean invalidate)
    {
        startCaching();
        final Handler handler = new Handler(Looper.getMainLooper());
        if (waitevent)
        {
            specialEventListener.onShowWaiting();
        }
        // In OBJECT_ERASER mode the in-progress path is kept; every other mode discards it here.
        if (formMode != FormMode.OBJECT_ERASER)
        {
            mPath.reset();
        }
        final int backgroundColor = getCanvasBackgroundColor();
        final Paint ownBackground = new Paint();
        ownBackground.setColor(backgroundColor);
        final Canvas tempCanvas = new Canvas();
        regionRect.set(rect);
        getZoomMatrix().mapRect(regionRect);
        for (final Layer layer : layerContainer)
        {
            if (!layer.isVisible())
            {
                continue;
            }
            // Layers whose relative position is none of ACTIVE, BOTTOM or TOP have no bitmap of
            // their own and are not erased.
            switch (layerContainer.getRelativeLayerPosition(layer))
            {
            case ACTIVE:
                tempCanvas.setBitmap(layerContainer.getDrawingBitmap());
                tempCanvas.drawRect(regionRect, paintBucket.getRemoveBackgroundPaint());
                break;
            case BOTTOM:
                tempCanvas.setBitmap(layerContainer.getBottomBitmap());
                tempCanvas.drawRect(regionRect, paintBucket.getRemoveBackgroundPaint());
                break;
            case TOP:
                tempCanvas.setBitmap(layerContainer.getTopBitmap());
                tempCanvas.drawRect(regionRect, paintBucket.getRemoveBackgroundPaint());
                break;
            default:
                break;
            }
        }
        try
        {
            for (final Layer layer : layerContainer)
            {
                if (!layer.isVisible())
                {
                    continue;
                }
                paintBucket.getBitmapAlphaPaint().setAlpha(layer.getAlpha());
                if (layer == layerContainer.getActiveLayer())
                {
                    tempCanvas.setBitmap(layerContainer.getDrawingBitmap());
                    layer.getDrawableObjects().repaintDrawingStackForRegion(tempCanvas, regionRect, pageContainer.getActivePage());
                }
                else
                {
                    // Layers other than the active one are drawn into the cleared temporary bitmap
                    // first and then blended onto their shared bitmap with their own alpha, so
                    // several layers can share one bitmap with different opacities.
                    layerContainer.clearTempBitmap();
                    tempCanvas.setBitmap(layerContainer.getTempBitmap());
                    layer.getDrawableObjects().repaintDrawingStackForRegion(tempCanvas, regionRect, pageContainer.getActivePage());
                    tempCanvas.setBitmap(layerContainer.getBitmapForLayerPosition(layer));
                    tempCanvas.drawBitmap(layerContainer.getTempBitmap(), 0, 0, paintBucket.getBitmapAlphaPaint());
                }
            }
            // When neither invalidate nor waitevent is set, no cleanup is posted, and this line is
            // what ends the cached display.
            useCache = false;
        }
        finally
        {
            if (invalidate || waitevent)
            {
                handler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        stopCaching();
                        if (waitevent)
                        {
                            if (specialEventListener != null)
                            {
                                specialEventListener.onCancelWaiting();
                            }
                        }
                        if (invalidate)
                        {
                            DrawView.this.invalidate();
                        }
                    }
                });
            }
        }
    }

    /**
     * redraw the entire drawing stack onto the bitmap
     *
     * @param waitevent
     */
    public void repaintDrawingStack(final boolean waitevent)
    {
        if (isEverythingSetUp)
        {
            final Runnable run = new Runnable()
            {
                final Handler handler = new Handler();

                @Override
                public void run()
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            repaintDrawingStack();
                            if (waitevent)
                            {
                                if (specialEventListener != null)
                                {
                                    specialEventListener.onCancelWaiting();
                                }
                            }
                        }
                    });
                }
            };
            if (waitevent)
            {
                if (specialEventListener != null)
                {
                    specialEventListener.onShowWaiting();
                }
            }
            new Thread(run).start();
        }
    }

    /**
     * Erases every layer bitmap and resets canvasMatrix, since the bitmaps are about to match the
     * current zoom again. The page background is rendered into the bottom bitmap first, and a
     * failure there is only logged so the layers still draw. The finally block ends caching and
     * requests a redraw even when a layer fails.
     */
    protected synchronized void repaintDrawingStack()
    {
        layerContainer.deleteBitmapContents();
        canvasMatrix.reset();
        final Canvas tempCanvas = new Canvas();
        if (pageContainer.hasBackgroundRenderer())
        {
            final Bitmap backgroundBitmap = layerContainer.getBottomBitmap();
            try
            {
                pageContainer.renderBackground(backgroundBitmap, getZoomMatrix(), getPageContainer().getPageNumber());
            }
            catch (final Throwable t)
            {
                Log.e(TAG, "Exception while rendering background: ", t);
            }
        }
        try
        {
            for (final Layer layer : layerContainer)
            {
                // The alpha is set before the visibility check; invisible layers are skipped
                // afterwards.
                paintBucket.getBitmapAlphaPaint().setAlpha(layer.getAlpha());
                if (!layer.isVisible())
                {
                    continue;
                }
                if (layer == layerContainer.getActiveLayer())
                {
                    tempCanvas.setBitmap(layerContainer.getDrawingBitmap());
                    layer.getDrawableObjects().repaintDrawingStack(tempCanvas, pageContainer.getActivePage().getMatrix());
                }
                else
                {
                    layerContainer.clearTempBitmap();
                    tempCanvas.setBitmap(layerContainer.getTempBitmap());
                    layer.getDrawableObjects().repaintDrawingStack(tempCanvas, pageContainer.getActivePage().getMatrix());
                    tempCanvas.setBitmap(layerContainer.getBitmapForLayerPosition(layer));
                    tempCanvas.drawBitmap(layerContainer.getTempBitmap(), 0, 0, paintBucket.getBitmapAlphaPaint());
                }
            }
        }
        catch (final Throwable e)
        {
            Log.e(TAG, "repaintDrawingStack", e);
            return;
        }
        finally
        {
            stopCaching();
            postInvalidate();
        }
    }

    /**
     * Reuses one export-sized bitmap as scratch: the page background is rendered into it and
     * copied onto the export canvas, then for every layer it is wiped and, if the layer is
     * visible, refilled and blended on with that layer's alpha.
     */
    protected void repaintDrawingStackExport(final Canvas exportCanvas, final Bitmap exportBitmap, final boolean forceTransparent,
            final Matrix exportMatrix)
    {
        /**
         * The export bitmap is used as temp bitmap for each layer, which is then drawn onto the export canvas
         */
        setCanvasBackground(exportCanvas, true, forceTransparent);
        final Canvas tempExportCanvas = new Canvas();
        tempExportCanvas.setBitmap(exportBitmap);
        if (pageContainer.hasBackgroundRenderer())
        {
            pageContainer.renderBackground(exportBitmap, exportMatrix, getPageContainer().getPageNumber());
            exportCanvas.drawBitmap(exportBitmap, 0, 0, paintBucket.getBitmapAlphaPaint());
        }
        if (pageDecoration != null)
        {
            pageDecoration.drawDecoration(exportCanvas, exportMatrix, paintBucket.pageDecorationPaint, true);
        }
        for (final Layer layer : layerContainer)
        {
            paintBucket.getBitmapAlphaPaint().setAlpha(layer.getAlpha());
            exportBitmap.eraseColor(Color.TRANSPARENT);
            if (layer.isVisible())
            {
                layer.getDrawableObjects().repaintDrawingStack(tempExportCanvas, exportMatrix);
                exportCanvas.drawBitmap(exportBitmap, 0, 0, paintBucket.getBitmapAlphaPaint());
            }
        }
    }

    /**
     * Export the drawing to the bitmap
     *
     * @param exportBitmap
     * @throws IOException
     */
    public synchronized void exportDrawing(final Bitmap exportBitmap, final boolean forceTransparent) throws IOException
    {
        exportDrawing(exportBitmap, forceTransparent, false);
    }

    /**
     * @param exportBitmap
     * @param forceTransparent
     * @param wholePage
     *            include the whole page in any case
     * @return the matrix with which the drawing was exported (for consecutive export)
     * @throws IOException
     */
    public synchronized Matrix exportDrawing(final Bitmap exportBitmap, final boolean forceTransparent, final boolean wholePage) throws IOException
    {
        Matrix exportMatrix = null;
        try
        {
            exportMatrix = getViewportToExportResolutionMatrix(exportBitmap.getWidth(), exportBitmap.getHeight(), wholePage);
            final Canvas exportCanvas = new Canvas();
            exportCanvas.setBitmap(exportBitmap);
            final Bitmap exportTempBitmap = Bitmap.createBitmap(exportBitmap.getWidth(), exportBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            repaintDrawingStackExport(exportCanvas, exportTempBitmap, forceTransparent, exportMatrix);
        }
        catch (final OutOfMemoryError memory)
        {
            try
            {
                if (specialEventListener != null)
                {
                    getSpecialEventListener().onOutOfMemory(memory);
                }
            }
            catch (final Throwable ignored)
            {
                /* don't crash */
            }
        }
        catch (final Throwable t)
        {
            try
            {
                Log.e(TAG, "error during export:", t);
                if (specialEventListener != null)
                {
                    getSpecialEventListener().onException(t);
                }
            }
            catch (final Throwable ignored)
            {
                /* don't crash */
            }
        }

        return exportMatrix;
    }

    /**
     * @return true, if the drawing contains an image
     */
    public boolean drawingHasImage()
    {
        boolean found = false;
        for (final Layer layer : layerContainer)
        {
            if (layer.getDrawableObjects().drawingHasImage())
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Undo the last entry
     */
    public boolean undo()
    {
        boolean result = true;
        if (dontDrawPath)
        {
            result = false;
        }
        else
        {
            final RectF rect = layerContainer.getDrawableObjectsContainer().undo();
            loadSaveComponent.setNeedsAutosave(true);
            if (rect != null)
            {
                repaintDrawingStack(rect, true, true);
            }
            else
            {
                repaintDrawingStack(true);
            }
        }

        return result;
    }

    /**
     * Mirrors undo: refused while input is suspended, otherwise a region or full repaint depending
     * on whether redo reports an area.
     */
    public boolean redo()
    {
        boolean result = true;
        if (dontDrawPath)
        {
            result = false;
        }
        else
        {
            final RectF rect = layerContainer.getDrawableObjectsContainer().redo();
            loadSaveComponent.setNeedsAutosave(true);
            if (rect != null)
            {
                repaintDrawingStack(rect, true, true);
            }
            else
            {
                repaintDrawingStack(true);
            }
        }
        return result;
    }

    /**
     * Safe before layout, when there is no layer container yet.
     */
    public void clearRedoStacks()
    {
        if (layerContainer != null)
        {
            for (final Layer layer : layerContainer)
            {
                layer.getDrawableObjects().clearRedoStack();
            }
        }

    }

    /**
     * Does nothing while the active layer has no drawing bitmap. It clears the path state, takes
     * the pen style from the paint only in freehand mode, and builds a zoom-adjusted copy of the
     * draw paint so the live stroke matches the zoom. In selection mode it hit-tests manipulation
     * points and scale handles. The first point goes through the movement filters, and a fresh
     * strategy and pressure filter are made for the stroke.
     */
    private void startStroke(final float x, final float y, final boolean checkSelection)
    {
        if (layerContainer.getDrawingBitmap() != null)
        {
            // Reset the path bitmap
            canvasMatrix.reset();
            beginWithPA = 0;
            mPath.reset();
            bufferCanvas.setBitmap(layerContainer.getDrawingBitmap());
            bufferCanvas.setMatrix(canvasMatrix);
            if ((paintBucket.drawPaint != null) && (formMode == FormMode.FREEHAND))
            {
                mPath.setPenStyle(paintBucket.drawPaint.getPenStyle());
            }
            else
            {
                mPath.setPenStyle(PenStyle.DRAW);
            }
            if (!config.noOutline)
            {
                paintBucket.drawPaintZoomedWidth = new SMPaint(paintBucket.drawPaint);
                paintBucket.drawPaintZoomedWidth.setStrokeWidth(getScaledPenWidth(getZoomMatrix(), paintBucket.drawPaint.getStrokeWidth()));
            }
            else
            {
                // With noOutline there is no outline paint, so only the fill paint draws the path.
                paintBucket.drawPaintZoomedWidth = null;
            }
            manipulationObject = null;
            selectionComponent.resetSelectedDecoType();
            if (checkSelection && (formMode == FormMode.SELECTION))
            {
                // Hit tests run in drawing coordinates, with a tolerance of PICK_TOLERANCE dp
                // converted to pixels.
                final float mappedPosition[] = ImagingAlgorithms.getMappedValueArrayFor(x, y, getZoomMatrix());
                // look for a manipulation point of a selected node at the touched position
                manipulation: if (selectionComponent.isShowManipulationPoints())
                {
                    for (final Node node : layerContainer.getSelected())
                    {
                        manipulationObject = node.getElementAtPosition(mappedPosition[0], mappedPosition[1], PICK_TOLERANCE
                                * getConfig().pixelsForDp);
                        if (manipulationObject != null)
                        {
                            try
                            {
                                // The clone records the node before manipulation for undo; if
                                // cloning fails, the element stays picked but no undo command is
                                // created.
                                final Node clone = (Node) node.clone();
                                manipulationCommand = new ManipulateCommand(clone, node);
                            }
                            catch (final Throwable t)
                            {
                                Log.e(TAG, "touchStart", t);
                            }
                            resetSelectionMatrix();
                            // The labelled break stops at the first selected node with a hit, so
                            // later nodes are not tested.
                            break manipulation;
                        }
                    }
                }
                final SelectionComponent.SelectedDecoType selectedDeco = selectionComponent.calcSelectedDecoType(mappedPosition[0], mappedPosition[1]);
                if ((manipulationObject == null) && selectedDeco.isScale())
                {
                    for (final Node node : layerContainer.getSelected())
                    {
                        // Each selected node saves its matrix so the scale gesture can work from
                        // that starting state.
                        node.saveZoomMatrix();
                    }
                    selectionRect = selectionComponent.getSelectionRect();
                }
            }

            float transformedX = x;
            float transformedY = y;
            // Filters run in list order, each receiving the previous filter's output, so a grid
            // filter followed by another filter sees snapped coordinates.
            for (final IMovementFilter movementFilter : movementFilters)
            {
                final Point transformedPoint = movementFilter.filter(transformedX, transformedY, mPath, getZoomMatrix(), formMode);
                transformedX = transformedPoint.x;
                transformedY = transformedPoint.y;
            }

            mPath.moveTo(transformedX, transformedY);

            mX = transformedX;
            mY = transformedY;

            startX = transformedX;
            startY = transformedY;

            /*
             * create strategy by factory
             */
            formModeStrategy = formModeStrategyFactory.createFormModeStrategy(formMode, mX, mY, bitmap);

            pressureFilter = pressureFilterFactory.createPressureFilter(getPenStyle(), pressureNormalizer);

        }
    }

    /**
     * Created per stroke by startStroke for the current pen style; continueStroke uses it to turn
     * raw pressure into stroke pressure.
     */
    private IPressureFilter pressureFilter = null;

    /**
     * Move the path
     *
     * @param x0
     * @param y0
     * @return if a call to invalidate() should be made
     */
    private boolean continueStroke(final float x0, final float y0, final float pressure0, final long eventTime)
    {
        boolean doInvalidate = false;
        if ((layerContainer.getDrawingBitmap() != null) && (mPath.getSize() != 0))
        {
            float x = x0;
            float y = y0;
            final float diffX = x0 - mX;
            final float diffY = y0 - mY;
            final float dist = ImagingAlgorithms.dist(x0, y0, mX, mY);
            final float absDiffX = Math.abs(diffX);
            final float absDiffY = Math.abs(diffY);
            if (dist != 0)
            {
                final long period = eventTime - mTimestamp;
                // ADD_TO_PRESSURE is added after filtering, so the strategy always receives a
                // value raised by that constant.
                final float newPressure = pressureFilter.filterPressure(pressure0, absDiffX, absDiffY, dist, period) + ADD_TO_PRESSURE;
                for (final IMovementFilter movementFilter : movementFilters)
                {
                    final Point transformedPoint = movementFilter.filter(x, y, mPath, getZoomMatrix(), formMode);
                    x = transformedPoint.x;
                    y = transformedPoint.y;
                }
                // A move of 2 px or less leaves the stroke counted as a tap: a 1.5 px wobble still
                // makes a dot on release.
                if (dist > 2)
                {
                    nomovement = false;
                }
                doInvalidate = true;
                if (formModeStrategy != null)
                {
                    doInvalidate = formModeStrategy.touchMove(x, y, newPressure, mPath);
                }
                mX = x;
                mY = y;
                mTimestamp = eventTime;
            }
        }
        return doInvalidate;
    }

    /**
     * Marks the document as changed and notifies the listener, then lets the strategy build a node
     * from the path with copies of the current paints and the inverted zoom. A tap in freehand
     * mode is first extended by a tiny segment so it becomes a visible dot. Remaining segments are
     * flushed, the strategy decides between a region repaint and a full repaint, and the path is
     * cleared so the next stroke starts separately.
     */
    private void finishStroke()
    {
        Node createdNode = null;
        // commit the path to our offscreen
        if (layerContainer.getDrawingBitmap() != null)
        {
            useCache = false;

            loadSaveComponent.setNeedsAutosave(true);
            specialEventListener.onObjectAddedToDrawing();
            Matrix invertedZoomMatrix = new Matrix();
            // The inverse is computed only when needed; a new Matrix is already the identity.
            if (!getZoomMatrix().isIdentity())
            {
                getZoomMatrix().invert(invertedZoomMatrix);
            }
            // Explicity pass zoomed line width to node creation
            final SMPaint newDrawPaint = paintBucket.drawPaintZoomedWidth != null ? new SMPaint(paintBucket.drawPaintZoomedWidth)
                    : null;
            // Copies keep later paint changes from altering the node that was just created.
            final SMPaint newFillPaint = paintBucket.fillPaint != null ? new SMPaint(paintBucket.fillPaint)
                    : null;

            if ((mPath.getSize() == 1) && nomovement && (getFormMode() == FormMode.FREEHAND))
            {
                if ((newDrawPaint != null) && newDrawPaint.getPenStyle().usePenPressure())
                {
                    // A segment of 0.01 px downwards gives a zero-length tap a drawable length;
                    // pressure pens get an explicit pressure of 1 for that point.
                    mPath.lineTo(mX, mY + 0.01f, 1);
                }
                else
                {
                    mPath.lineTo(mX, mY + 0.01f);
                }
            }
            if (formModeStrategy != null)
            {
                createdNode = formModeStrategy.touchUp(
                        mPath,
                        newDrawPaint,
                        newFillPaint,
                        invertedZoomMatrix);
            }
            drawPathToDrawingBitmap();

            if ((formModeStrategy != null) && formModeStrategy.redraw())
            {
                // A region repaint around the new node is used only when the strategy does not ask
                // for a full redraw, a node was created and the path still has segments; otherwise
                // the whole stack is redrawn in the background.
                if ((!formModeStrategy.redrawEverything()) && (createdNode != null))
                {
                    if (mPath.getSize() > 0)
                    {
                        repaintDrawingStack(createdNode.getBounds(), false, true);
                    }
                }
                else
                {
                    repaintDrawingStack(false);
                }
            }
            // Destroy the path to avoid connection with the next
            mPath.reset();
            nomovement = true;

        }
    }

    /**
     * Grows the rectangle on every side by four times the zoom-adjusted stroke width, so width 3
     * adds 12 px per side; nothing changes when there is no zoom-adjusted paint, as with noOutline
     * or before the first stroke.
     */
    public void insetRectWithStrokeWidth(final RectF inputRect)
    {
        if (paintBucket.drawPaintZoomedWidth != null)
        {
            final float inset = paintBucket.drawPaintZoomedWidth.getStrokeWidth() * 4;
            inputRect.inset(-inset, -inset);
        }
    }

    /**
     * Delete the drawing stack
     */
    public void clearDrawingStack()
    {
        layerContainer.getDrawableObjectsContainer().clear();
    }

    /**
     * @param p
     * @param color
     * @param floodFillMode
     */
    public void floodFill(final Point p, final int color, final ScanlineFiller.FloodFillMode floodFillMode)
    {
        if ((fillTask != null) && (fillTask.getStatus() == AsyncTask.Status.RUNNING))
        {
            fillTask.cancel(true);
        }
        fillTask = new FillTask(this, p, color, floodFillMode);
        if (specialEventListener != null)
        {
            specialEventListener.onShowWaiting();
        }
        fillTask.execute();
    }

    /**
     * Intercept the motion on the canvas
     *
     * @param event
     *            the motion event
     * @return true, if the event was handled
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        final boolean result;
        if (dontDrawPath || !isEverythingSetUp)
        {
            result = false;
        }
        else
        {
            final long eventTime = event.getEventTime();
            final long delta = eventTime - lastZoom;
            boolean multiFinger = false;
            float pressure = event.getPressure();
            float x = event.getX(0);
            float y = event.getY(0);
            final int pointerCount = event.getPointerCount();
            // With several pointers a stylus wins at once; otherwise the pointer with the lightest
            // pressure is chosen, and it is used only if it presses less than half as hard as the
            // strongest, as a pen tip next to a resting hand would. With pressures 0.2 and 0.6 it
            // draws with the 0.2 pointer; with 0.4 and 0.6 the touch becomes a multi-finger
            // gesture and the path is discarded.
            if (pointerCount > 1)
            {
                // Starting values above 1 and at 0 make the first pointer scanned both the minimum
                // and, with positive pressure, the maximum.
                float minPressure = 2;
                float maxPressure = 0;
                int bestPointerIndex = -1;
                boolean hasStylus = false;
                for (int i = 0; i < event.getPointerCount(); i++)
                {
                    // getToolType exists only from API level 14, so older devices never detect a
                    // stylus this way.
                    if ((Build.VERSION.SDK_INT >= 14)
                            && (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS))
                    {
                        bestPointerIndex = i;
                        hasStylus = true;
                        break;
                    }
                    if (event.getPressure(i) < minPressure)
                    {
                        minPressure = event.getPressure(i);
                        bestPointerIndex = i;
                    }
                    if (event.getPressure(i) > maxPressure)
                    {
                        maxPressure = event.getPressure(i);
                    }
                }
                if (((minPressure < (0.5f * maxPressure)) || hasStylus))
                {
                    x = event.getX(bestPointerIndex);
                    y = event.getY(bestPointerIndex);
                }
                else
                {
                    mPath.reset();
                    multiFinger = true;
                }
            }
            // A first pointer at exactly (0, 0) is treated as no position and the event is not
            // handled.
            if ((x == 0) && (y == 0))
            {
                result = false;
            }
            else
            {
                int historySize = event.getHistorySize();

                boolean penDetected = hardware.isPenEvent(event);
                boolean pendingForDrawing = true;
                if (hardware != null)
                {
                    // In stylus-only mode, finger touches in pen-only form modes are not drawn;
                    // with useOneFingerToMoveCanvas they pan the canvas instead.
                    if (config.stylusOnly && !penDetected && formMode.penOnlyMode())
                    {
                        pendingForDrawing = false;
                    }
                }
                // Drawing needs an allowed input, a single drawing pointer, a pause of more than
                // PAUSE_AFTER_ZOOM since the last gesture event and no drag in progress.
                boolean onStrokeStartOrContinue = pendingForDrawing && !multiFinger && (delta > PAUSE_AFTER_ZOOM) && (mode != FingerState.DRAG);
                if (onStrokeStartOrContinue)
                {
                    // Pens without pressure support draw with a constant pressure of 1.
                    if (!paintBucket.drawPaint.getPenStyle().usePenPressure())
                    {
                        pressure = 1;
                    }
                    // The action is compared unmasked here, so pointer-down and pointer-up actions
                    // carrying an index fall to the default case and are not handled.
                    switch (event.getAction())
                    {
                    case MotionEvent.ACTION_DOWN:
                        // In fill mode nothing starts on touch-down; the fill happens on touch-up
                        // instead.
                        if (formMode != FormMode.FILL)
                        {
                            if (penDetected)
                            {
                                specialEventListener.onPenDetected();
                            }
                            startStroke(x, y, true);
                        }
                        result = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentPressure;
                        currentPressure = pressure;
                        // Batched historical samples are replayed in order before the current
                        // point so fast strokes keep every sample; each sample uses its own
                        // pressure only when the pen supports pressure.
                        for (int historyIndex = 0; historyIndex < historySize; historyIndex++)
                        {
                            if (paintBucket.drawPaint.getPenStyle().usePenPressure())
                            {
                                currentPressure = event.getHistoricalPressure(historyIndex);
                            }
                            continueStroke(event.getHistoricalX(historyIndex), event.getHistoricalY(historyIndex), currentPressure, event.getHistoricalEventTime(historyIndex));
                        }
                        continueStroke(x, y, pressure, event.getEventTime());
                        invalidate();

                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (formMode == FormMode.FILL)
                        {
                            // The fill position is read from the first pointer, not from the
                            // pointer picked for drawing.
                            floodFill(new Point((int) event.getX(), (int) event.getY()),
                                    paintBucket.drawPaint.getColor(), ScanlineFiller.FloodFillMode.PIXEL);
                        }
                        else
                        {
                            finishStroke();
                        }
                        // Reset the canvas matrix
                        canvasMatrix.reset();
                        result = true;
                        break;
                    default:
                        result = false;
                    }
                }
                else if (multiFinger || (!pendingForDrawing && config.useOneFingerToMoveCanvas)
                        || (mode == FingerState.DRAG))
                {
                    // Every gesture event pushes back the time when drawing may resume by
                    // PAUSE_AFTER_ZOOM.
                    lastZoom = eventTime;
                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {

                    // Without a break this case continues into ACTION_POINTER_DOWN for a finger
                    // that may only move the canvas, so the same spacing and start values are
                    // recorded; a drawing-capable pointer returns here after starting the drag.
                    case MotionEvent.ACTION_DOWN:
                        start.set(x, y);
                        mode = FingerState.DRAG;
                        if (pendingForDrawing)
                        {
                            return true;
                        }
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = ImagingAlgorithms.spacing(event);
                        previousDist = oldDist;
                        previousPosX = x;
                        previousPosY = y;
                        start.set(x, y);
                        // A pinch starts only when the fingers are at least 5 px apart and zoom is
                        // not locked; the page zoom and every layer's object zoom are saved so
                        // later steps apply the total change from this state.
                        if ((oldDist >= 5) && !config.isZoomLock())
                        {
                            saveZoomMatrix();
                            for (final Layer layer : layerContainer)
                            {
                                layer.getDrawableObjects().saveZoomMatrix();
                            }
                            ImagingAlgorithms.midPoint(mid, event);
                            specialEventListener.onStartDragOrZoom();
                            mode = FingerState.ZOOM;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // Ends any drag or zoom, notifies the listener and commits a pending
                        // manipulation, which also starts a full repaint.
                        if ((mode == FingerState.ZOOM) || (mode == FingerState.DRAG))
                        {
                            specialEventListener.onStopDragOrZoom();
                        }
                        mode = FingerState.NONE;
                        manipulationDone();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        final float diffDist = Math.abs(previousDist - ImagingAlgorithms.spacing(event));
                        final float distanceFromLastPosition = ImagingAlgorithms.dist(previousPosX, previousPosY, x, y);
                        // The gesture counts as a drag when the fingers moved more than 1.2 times
                        // the change in their spacing and the spacing changed by less than 100 px:
                        // moving 30 px while the spacing changes 5 px gives 30 > 6, a drag; moving
                        // 10 px while it changes 40 px is a zoom.
                        if ((distanceFromLastPosition > (1.2f * diffDist)) && (diffDist < 100) && (mode != FingerState.NONE))
                        {
                            mode = FingerState.DRAG;
                        }
                        else if (mode != FingerState.NONE)
                        {
                            mode = FingerState.ZOOM;
                        }
                        if (mode == FingerState.DRAG)
                        {
                            panMatrix.reset();
                            // The offset is the total distance of the first pointer from the
                            // gesture start, applied to the saved zoom, not the step since the
                            // last event.
                            panMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                            getZoomMatrix().getValues(matrixValues);
                            transformZoomOrObjectsAndDraw(panMatrix, false);
                            specialEventListener.onZoom(matrixValues[Matrix.MSCALE_X]);
                        }
                        else if ((mode == FingerState.ZOOM) && !config.isZoomLock())
                        {
                            final float spacing = ImagingAlgorithms.spacing(event);
                            // A spacing of 10 px or less is ignored, since dividing by very small
                            // distances gives jumpy scale factors.
                            if (spacing > 10)
                            {
                                // The factor is relative to the gesture start: spacing growing
                                // from 100 to 150 px gives 1.5, and with a saved scale of 2 the
                                // new scale is 3. A result outside MIN_ZOOM to MAX_ZOOM ends the
                                // gesture instead of zooming.
                                final float scaleFactor = (spacing / oldDist);
                                Matrix currentZoomMatrix = getZoomMatrix();
                                if (currentZoomMatrix == null)
                                {
                                    currentZoomMatrix = new Matrix();
                                    pageContainer.setMatrix(currentZoomMatrix);
                                }
                                // A fresh array, so no entries from an earlier read remain. The
                                // scale is read from the zoom saved at ACTION_POINTER_DOWN too.
                                matrixValues = new float[9]; // has to be clean
                                pageContainer.getActivePage().getSavedZoomMatrix().getValues(matrixValues);
                                final float newScale = (matrixValues[Matrix.MSCALE_X] * scaleFactor);
                                if ((newScale < MIN_ZOOM) || (newScale > MAX_ZOOM))
                                {
                                    mode = FingerState.NONE;
                                    manipulationDone();
                                    return true;
                                }
                                Matrix transformMatrix;
                                transformMatrix = new Matrix();
                                transformMatrix.postScale(scaleFactor, scaleFactor, mid.x, mid.y);
                                transformMatrix.getValues(matrixValues);
                                transformZoomOrObjectsAndDraw(transformMatrix, false);
                                specialEventListener.onZoom(newScale);
                            }
                        }
                        break;
                    default:
                        return false;
                    }
                    result = true;
                }
                else
                {
                    // Events that neither draw nor pan or zoom, such as touches during the pause
                    // after a zoom, are still consumed.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns only the horizontal scale entry of the zoom matrix, in a fresh array.
     */
    public float getZoomFactor()
    {
        final Matrix zoomMatrix = getZoomMatrix();
        matrixValues = new float[9]; // has to be clean
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Cancels only a fill that is still running; a finished or pending task is left alone.
     */
    public void stopTasks()
    {
        if ((fillTask != null) && (fillTask.getStatus() == AsyncTask.Status.RUNNING))
        {
            fillTask.cancel(true);
        }

    }

    /**
     * Draws the current scene into the composite bitmap, which onDraw then shows unchanged while
     * useCache is set.
     */
    protected void startCaching()
    {
        cacheCanvas.setBitmap(bitmap);
        drawOnCanvas(cacheCanvas, false, true);
        useCache = true;
    }

    protected void stopCaching()
    {
        useCache = false;
    }

    /**
     * Requires the listener, since it is called without a check. Frees the selection bitmap, adds
     * a pending manipulation to the undo history and starts a full background repaint.
     */
    public final void manipulationDone()
    {
        specialEventListener.onFingersUp();
        if (selectionBitmap != null)
        {
            selectionBitmap.recycle();
            selectionBitmap = null;
        }
        if (manipulationCommand != null)
        {
            layerContainer.addCommand(manipulationCommand);
            manipulationCommand = null;
        }
        repaintDrawingStack(true);
    }

    public DrawViewConfiguration getConfig()
    {
        return config;
    }

    public void setConfig(final DrawViewConfiguration config)
    {
        this.config = config;
    }

    /**
     * Runs the size setup again with an old size of 0, which rebuilds the bitmaps that
     * freeRessources released.
     */
    public void initAfterFreeRessources()
    {
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Recycles the layer bitmaps only when a page container exists, drops the composite bitmap and
     * clears the redo stacks; the drawing objects stay, and initAfterFreeRessources rebuilds the
     * bitmaps.
     */
    public void freeRessources()
    {
        if (pageContainer != null)
        {
            layerContainer.recycleBitmaps();
        }
        clearRedoStacks();
        bitmap = null;
        if (selectionBitmap != null)
        {
            selectionBitmap = null;
        }
    }

    /**
     * Screen-sized composite shared by mergeCanvas and cacheCanvas, copied to the view by onDraw
     * and given to each new form-mode strategy.
     */
    protected Bitmap bitmap;

    public PageParameter getPageParameter()
    {
        return pageParameter;
    }

    /**
     * Requires the page container; the page container is updated too, and onPageParameterChange
     * rebuilds the page rectangle, filter and decoration.
     */
    public void setPageParameter(final PageParameter newPageParameter)
    {
        pageParameter = newPageParameter;
        pageContainer.setPageParameter(newPageParameter);
        onPageParameterChange();
    }

    @SuppressLint("NewApi")
    public void setTestSize(final int width, final int height)
    {
        setLeft(0);
        setRight(width);
        setTop(0);
        setBottom(height);
    }

    /**
     * For a page with finite width, the page rectangle becomes its size in millimetres times the
     * display's pixels per millimetre, so 210 x 297 mm at 10 px/mm gives 2100 x 2970 px. The
     * matrix filter and decoration are rebuilt for the new page, and a grid filter at the front of
     * the movement filters is replaced by one for the new page.
     */
    public void onPageParameterChange()
    {
        if (pageParameter.getWidth() != Float.MAX_VALUE)
        {
            pageRect.left = 0;
            pageRect.top = 0;
            final float scaler = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getContext().getResources().getDisplayMetrics());
            pageRect.right = Math.round(pageParameter.getWidth() * scaler);
            pageRect.bottom = Math.round(pageParameter.getHeight() * scaler);
        }
        pageMatrixFilter = new PageParameterMatrixFilter(this);
        pageDecoration = new PageDecoration(pageParameter);

        if ((movementFilters.size() > 0) && (movementFilters.get(0) instanceof GridFilter))
        {
            resetMovementFilter();
            // addMovementFilter also removes an active SmoothFilter, so a page change can switch
            // smoothing off while a grid is in use.
            addMovementFilter(new GridFilter(pageParameter));
        }
    }

    /**
     * The extent is the page width divided by the zoom scale, so a width of 210 at scale 2 gives
     * 105; endless pages and a view without a page container report the view width.
     */
    @Override
    protected int computeHorizontalScrollExtent()
    {
        int result;
        if (pageContainer == null)
        {
            result = getWidth();
        }
        else
        {
            getZoomMatrix().getValues(matrixValues);

            if (getPageParameter().getWidth() != Float.MAX_VALUE)
            {
                result = (int) (getPageParameter().getWidth() / matrixValues[Matrix.MSCALE_X]);
            }
            else
            {
                result = getWidth();
            }
        }
        return result;
    }

    /**
     * The offset is the negative X translation divided by the scale, so translation -300 at scale
     * 2 gives 150; it stays 0 before the page container exists.
     */
    @Override
    protected int computeHorizontalScrollOffset()
    {
        int result = 0;
        if (pageContainer != null)
        {
            getZoomMatrix().getValues(matrixValues);
            result = (int) (-matrixValues[Matrix.MTRANS_X] / matrixValues[Matrix.MSCALE_X]);
        }
        return result;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return getWidth();
    }

    /**
     * Vertical counterpart of the horizontal extent: page height divided by the Y scale, or the
     * view height for endless pages or before setup.
     */
    @Override
    protected int computeVerticalScrollExtent()
    {
        int result;
        if (pageContainer == null)
        {
            result = getHeight();
        }
        else
        {
            getZoomMatrix().getValues(matrixValues);
            if (getPageParameter().getHeight() != Float.MAX_VALUE)
            {
                result = (int) (getPageParameter().getHeight() / matrixValues[Matrix.MSCALE_Y]);
            }
            else
            {
                result = getHeight();
            }
        }
        return result;
    }

    /**
     * Negative Y translation divided by the Y scale, so translation -400 at scale 4 gives 100; 0
     * before the page container exists.
     */
    @Override
    protected int computeVerticalScrollOffset()
    {
        int result;
        if (pageContainer == null)
        {
            result = 0;
        }
        else
        {
            getZoomMatrix().getValues(matrixValues);
            result = (int) (-matrixValues[Matrix.MTRANS_Y] / matrixValues[Matrix.MSCALE_Y]);
        }
        return result;
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return getHeight();
    }

}
