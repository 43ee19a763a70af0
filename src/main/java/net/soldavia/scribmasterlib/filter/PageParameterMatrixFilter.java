/*
 * Keeps the view matrix within reach of the page. The page size in screen pixels and a margin of
 * 8% of each page side are computed. If the page plus margin fits inside the view at the current
 * zoom, the matrix is replaced by one that centres the whole page. Otherwise each translation is
 * clamped so the page cannot be pushed out by more than its size less the margin. The static
 * helpers build fit-to-page and fit-to-width matrices with the same margins.
 */
package net.soldavia.scribmasterlib.filter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.page.PageParameter;

public class PageParameterMatrixFilter implements IPageMatrixFilter{

    protected Context context;
    protected float[] tempValues = new float[9];
    protected DrawView drawView;

    public PageParameterMatrixFilter(DrawView drawView) {
        this.drawView = drawView;
        this.context=drawView.getContext();
    }


    @Override
    public Matrix filterResultMatrix(Matrix currentMatrix, PageParameter pageParameter) {
        Matrix returnMatrix;
        currentMatrix.getValues(tempValues);
        // Only the x scale is read and used for both axes.
        float currentScale = tempValues[Matrix.MSCALE_X];
        // Example: a 210x297 mm page at 4 px/mm and scale 1 is 840x1188 px, with margins of 67.2
        // and 95.04.
        float pixelWidth = pageParameter.getWidth() * pageParameter.getPixelPerMM()
                * currentScale;
        float pixelHeight = pageParameter.getHeight() * pageParameter.getPixelPerMM()
                * currentScale;
        float baseToleranceX = getBaseToleranceX(pageParameter);
        float baseToleranceY = getBaseToleranceY(pageParameter);
        returnMatrix = new Matrix(currentMatrix);

        returnMatrix.getValues(tempValues);
        boolean fullScreen = false;
        // With the example page in a 1000x1400 view, 907.2 < 1000 and 1283.04 < 1400, so the view
        // snaps to the whole page.
        if ((pixelWidth + baseToleranceX*currentScale < drawView.getWidth())
                && (pixelHeight + baseToleranceY*currentScale < drawView
                .getHeight())) {
            fullScreen = true;
        }
        if (fullScreen) {
            returnMatrix = zoomToPage(drawView.getWidth(), drawView.getHeight(), pageParameter);
        } else {
            // The clamp range uses the unscaled margin. Example: at scale 2 the page is 1680 px
            // wide and translation x is held within -1612.8 to 1612.8.
            if (tempValues[Matrix.MTRANS_X] < -pixelWidth
                    + baseToleranceX) {
                tempValues[Matrix.MTRANS_X] = -pixelWidth
                        + baseToleranceX;
                returnMatrix.setValues(tempValues);
            }
            if (tempValues[Matrix.MTRANS_Y] < -pixelHeight
                    + baseToleranceY) {
                tempValues[Matrix.MTRANS_Y] = -pixelHeight
                        + baseToleranceY;
                returnMatrix.setValues(tempValues);
            }
            if (tempValues[Matrix.MTRANS_X] > pixelWidth
                    - baseToleranceX) {
                tempValues[Matrix.MTRANS_X] = pixelWidth
                        - baseToleranceX;
                returnMatrix.setValues(tempValues);
            }
            if (tempValues[Matrix.MTRANS_Y] > pixelHeight
                    - baseToleranceY) {
                tempValues[Matrix.MTRANS_Y] = pixelHeight
                        - baseToleranceY;
                returnMatrix.setValues(tempValues);
            }
        }
        return returnMatrix;
    }

    public static Matrix zoomToPage(float width, float height, PageParameter pageParameter) {
        Matrix m = new Matrix();
        RectF src = new RectF(0, 0, width, height);
        // The page rectangle is widened by half a margin on every side and fitted into the view.
        // CENTER keeps the aspect ratio and centres the page along the axis with room left over.
        RectF dest = new RectF(-getBaseToleranceX(pageParameter) / 2.f, -getBaseToleranceY(pageParameter)
                / 2.f, pageParameter.getWidth() * pageParameter.getPixelPerMM()
                + getBaseToleranceX(pageParameter) / 2.f, pageParameter.getHeight()
                * pageParameter.getPixelPerMM() + getBaseToleranceY(pageParameter) / 2.f);
        m.setRectToRect(dest, src, Matrix.ScaleToFit.CENTER);
        return m;
    }

    public static Matrix zoomToPageWidth(float width,
                                         PageParameter pageParameter) {
        Matrix m = new Matrix();
        RectF dest = new RectF(-getBaseToleranceX(pageParameter) / 2.f, -getBaseToleranceY(pageParameter)
                / 2.f, pageParameter.getWidth() * pageParameter.getPixelPerMM()
                + getBaseToleranceX(pageParameter) / 2.f, pageParameter.getHeight()
                * pageParameter.getPixelPerMM() + getBaseToleranceY(pageParameter) / 2.f);
        // The source height equals the destination height, so the y ratio is 1 and CENTER's
        // smaller-ratio choice caps the scale at 1. The y translation is then overwritten so the
        // page top sits half a margin below the view top.
        RectF src = new RectF(0, 0, width, dest.height());
        m.setRectToRect(dest, src, Matrix.ScaleToFit.CENTER);
        float[] values = new float[9];
        m.getValues(values);
        values[Matrix.MTRANS_Y] = getBaseToleranceY(pageParameter) / 2f;
        m.setValues(values);
        return m;
    }

    /**
     * Margin is 8% of the page width in pixels, e.g. 840 px gives 67.2.
     */
    public static float getBaseToleranceX(PageParameter pageParameter) {
        return pageParameter.getWidth() * pageParameter.getPixelPerMM()
                * 0.08f;
    }

    public static float getBaseToleranceY(PageParameter pageParameter) {
        return pageParameter.getHeight() * pageParameter.getPixelPerMM()
                * 0.08f;
    }
}
