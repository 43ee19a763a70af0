/*
 * Holds the settings of a page: size, orientation, ruling type, pixel scale factors, background
 * colour, dates, start page and a free string map. The setters for size, orientation, ruling type,
 * background colour and screen dimensions call updateListener to notify the single ChangeListener;
 * the other setters just store. Line distances use Float.MAX_VALUE to mean no lines, and the width
 * and height getters swap the stored values for horizontal orientation.
 */
package net.soldavia.scribmasterlib.page;

import android.graphics.Color;
import android.graphics.Matrix;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PageParameter {

    protected Date creationDate = null;

    protected Date changeDate = null;

    protected String name = null;

    /**
     * Spacing of vertical lines, multiplied by pixelPerMM when drawn; changed only by setPageType,
     * and Float.MAX_VALUE means none.
     */
    protected float lineDistanceX = Float.MAX_VALUE;

    /**
     * Spacing of horizontal lines with the same units and MAX_VALUE rule; PageDecoration draws
     * nothing at all while this is MAX_VALUE.
     */
    protected float lineDistanceY = Float.MAX_VALUE;

    /**
     * Factor PageDecoration uses to turn the line distances and page edges into pixels.
     */
    protected float pixelPerMM = 1;

    protected float pixelPerPT = 1;

    /**
     * Stays null until setPageSize(PageSize) runs, as with the protected constructors.
     */
    protected PageSize pageSize;

    protected int screenWidth;

    protected int screenHeight;

    protected Matrix exportPdfMatrix = null;

    protected String refDocument = null;

    protected int backgroundColor = Color.TRANSPARENT;

    /**
     * Index of the active page, kept up to date by PageContainer whenever a page is created or
     * activated.
     */
    protected int startPage = 0;

    protected PageType pageType = PageType.NONE;

    protected boolean exportPageDeco = false;

    protected ChangeListener listener = null;

    protected Orientation orientation = Orientation.VERTICAL;
    
    /**
     * Free key-value store; getValueMap hands out this map itself, so changes through it are seen
     * by getValue.
     */
    private HashMap<String, String> values = new HashMap<String, String>();

    public enum PageSize {
        ENDLESS("ENDLESS"), A4("A4"), A5("A5"), A6("A6"), EXECUTIVE("EXECUTIVE"), LETTER(
                "LETTER"), LEGAL("LEGAL"), CUSTOM("CUSTOM");
        private final String displayName;

        PageSize(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Exact, case-sensitive match on the names; anything unknown, including "ENDLESS", yields
         * ENDLESS, and a null name throws NullPointerException.
         */
        public static PageSize fromName(String name) {
            return name.equals(A4.toString()) ? A4 : name.equals(A5.toString()) ? A5 : name
                    .equals(A6.toString()) ? A6 : name.equals(EXECUTIVE.toString()) ? EXECUTIVE
                    : name.equals(LETTER.toString()) ? LETTER : name.equals(LEGAL.toString()) ? LEGAL
                            : name.equals(CUSTOM.toString()) ? CUSTOM : ENDLESS;
        }
    }

    public enum PageType {
        NONE("NONE"), RULED("RULED"), GRAPH("GRAPH");

        private final String displayName;

        PageType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Unknown names fall back to NONE.
         */
        public static PageType fromName(String name) {
            return name.equals(RULED.toString()) ? RULED : name.equals(GRAPH.toString()) ? GRAPH : NONE;
        }
    }

    public enum Orientation {
        HORIZONTAL("horizontal"), VERTICAL("vertical");

        private final String displayName;

        Orientation(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Matches the lowercase names only; anything else gives VERTICAL.
         */
        public static Orientation fromName(String name) {
            return name.equals(HORIZONTAL.toString()) ? HORIZONTAL : name
                    .equals(VERTICAL.toString()) ? VERTICAL : VERTICAL;
        }
    }

    public interface ChangeListener {
        public void onPageParameterChange();
    }

    /**
     * Stored in portrait order; getWidth and getHeight swap it with width for HORIZONTAL.
     */
    protected float height;

    protected float width;

    protected PageParameter() {
    }

    /**
     * Sets the size without notifying and leaves pageSize null.
     */
    protected PageParameter(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    public Matrix getExportPdfMatrix() {
        return exportPdfMatrix;
    }

    public void setExportPdfMatrix(Matrix exportPdfMatrix) {
        this.exportPdfMatrix = exportPdfMatrix;
    }

    public String getRefDocument() {
        return refDocument;
    }

    public void setRefDocument(String refDocument) {
        this.refDocument = refDocument;
    }

    public float getPixelPerMM() {
        return pixelPerMM;
    }

    public void setPixelPerMM(float pixelPerMM) {
        this.pixelPerMM = pixelPerMM;
    }

    public float getPixelPerPT() {
        return pixelPerPT;
    }

    public void setPixelPerPT(float pixelPerPT) {
        this.pixelPerPT = pixelPerPT;
    }

    public boolean isExportPageDeco() {
        return exportPageDeco;
    }

    public void setExportPageDeco(boolean exportPageDeco) {
        this.exportPageDeco = exportPageDeco;
    }

    public ChangeListener getListener() {
        return listener;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public PageSize getPageSize() {
        return pageSize;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        updateListener();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * No listener exists yet on the new object, so the size change notifies nobody.
     */
    public static PageParameter createPageParameter(PageSize pageSize) {
        PageParameter paramaters = new PageParameter();
        paramaters.setPageSize(pageSize);
        return paramaters;
    }

    public void setPageSize(float width, float height) {
        this.width = width;
        this.height = height;
        updateListener();
    }

    public void updateListener() {
        if (listener != null) {
            listener.onPageParameterChange();
        }
    }

    /**
     * Fixed sizes are width by height, for example LETTER gives 216 by 279, and the listener then
     * hears of the change twice, once from the float overload and once at the end. CUSTOM keeps
     * the current width and height, and ENDLESS reaches the default branch, setting both to
     * Float.MAX_VALUE.
     */
    public void setPageSize(PageSize pageSize) {
        switch (pageSize) {
        case A4:
            setPageSize(210, 297);
            break;
        case A5:
            setPageSize(148, 210);
            break;
        case A6:
            setPageSize(105, 148);
            break;
        case EXECUTIVE:
            setPageSize(184, 267);
            break;
        case LEGAL:
            setPageSize(216, 356);
            break;
        case LETTER:
            setPageSize(216, 279);
            break;
        case CUSTOM:
            break;
        default:
            setPageSize(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        this.pageSize = pageSize;
        updateListener();
    }

    public void setPageType(PageType pageType) {
        this.pageType = pageType;
        switch (pageType) {
        case NONE:
            lineDistanceX = Float.MAX_VALUE;
            lineDistanceY = Float.MAX_VALUE;
            break;
        case GRAPH:
            lineDistanceX = 5;
            lineDistanceY = 5;
            break;
        case RULED:
            lineDistanceX = Float.MAX_VALUE;
            lineDistanceY = 8;
            break;
        }
        updateListener();
    }

    /**
     * False only for an unruled endless page.
     */
    public boolean drawBackground() {
        return !(pageType == PageType.NONE && pageSize == PageSize.ENDLESS);
    }

    /**
     * For HORIZONTAL the stored height is returned, so an A4 page reports 297 here.
     */
    public float getWidth() {
        return orientation == Orientation.VERTICAL ? width : height;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public float getHeight() {
        return orientation == Orientation.VERTICAL ? height : width;
    }

    public PageType getPageType() {
        return pageType;
    }

    public float getLineDistanceX() {
        return lineDistanceX;
    }

    public float getLineDistanceY() {
        return lineDistanceY;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        updateListener();
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
        updateListener();
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        updateListener();
    }
    
    public void putValue(String key, String value) {
        values.put(key, value);
    }
    
    public String getValue(String key) {
        return values.get(key);
    }
    
    public Map<String, String> getValueMap() {
        return values;
    }

}
