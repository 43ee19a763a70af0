/*
 * Draws ruled or grid lines for a page, either straight onto a canvas in screen pixels following a
 * zoom matrix, or as SVG path objects gathered into an SVGGroup. Both read the line spacing from
 * the shared PageParameter, multiply it by pixelPerMM, and treat a spacing of Float.MAX_VALUE as
 * no lines in that direction.
 */
package net.soldavia.scribmasterlib.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;

public class PageDecoration {

    public PageDecoration(PageParameter pageParameter) {
        super();
        this.pageParameter = pageParameter;
    }

    protected PageParameter pageParameter;

    protected float[] tempValues = new float[9];

    /**
     * Without horizontal spacing nothing is drawn, not even vertical lines. The first line is
     * placed at the translation modulo the spacing so the lines move with panning: spacing 8,
     * pixelPerMM 10 and scale 0.5 give distY 40, and a y translation of -130 gives -130 % 40 =
     * -10, so lines fall at -10, 30, 70 and so on until the canvas height.
     */
    public void drawDecoration(Canvas canvas,
            Matrix zoomMatrix, Paint pageDecorationPaint, boolean forExport) {

        if (pageParameter.getLineDistanceY() == Float.MAX_VALUE) {
            return;
        }

        if (forExport && !pageParameter.isExportPageDeco()) {
            return;
        }
        zoomMatrix.getValues(tempValues);
        float pageMatrixDx = tempValues[Matrix.MTRANS_X];
        int startXoffset = Math.round(pageMatrixDx);
        float pageMatrixDy = tempValues[Matrix.MTRANS_Y];
        int startYoffset = Math.round(pageMatrixDy);
        float scale = tempValues[Matrix.MSCALE_X];
        float distY = pageParameter.getLineDistanceY() * pageParameter.getPixelPerMM() * scale;

        float counterY = (startYoffset % distY);

        while (counterY < canvas.getHeight()) {
            canvas.drawLine(0, counterY, canvas.getWidth(), counterY, pageDecorationPaint);
            counterY += distY;
        }
        if (pageParameter.getLineDistanceX() != Float.MAX_VALUE) {
            float distX = pageParameter.getLineDistanceX() * pageParameter.getPixelPerMM() * scale;

            float counterX = (startXoffset % distX);

            while (counterX < canvas.getWidth()) {
                canvas.drawLine(counterX, 0, counterX, canvas.getHeight(), pageDecorationPaint);
                counterX += distX;
            }
        }

    }

    /**
     * For any size other than ENDLESS the passed rectangle is ignored and (0, 0, width, height)
     * from the parameters is used instead; ENDLESS relies on the caller's rectangle. Line ends use
     * the far edge times pixelPerMM while starts use the near edge as is: A4 portrait, pixelPerMM
     * 2 and RULED give lines at y 0, 16, up to 592, each spanning x 0 to 420, so 38 lines.
     */
    public SVGGroup createDecoContainer(SMPaint decoPaint, RectF pageRect) {

        SVGGroup decoContainer = new SVGGroup();
        RectF actualPageRect = new RectF();
        if (pageParameter.getPageSize() != PageParameter.PageSize.ENDLESS) {
            actualPageRect.set(0, 0, pageParameter.getWidth(), pageParameter.getHeight());
            pageRect = actualPageRect;
        }

        if (pageParameter.getLineDistanceY() != Float.MAX_VALUE) {
            float lineDistance = pageParameter.getLineDistanceY() * pageParameter.getPixelPerMM();
            float start = pageRect.top;
            float end = pageRect.bottom * pageParameter.getPixelPerMM();

            while (start < end) {
                SVGPath line = new SVGPath();
                line.setStrokePaint(decoPaint);
                SMPath linePath = new SMPath();
                linePath.moveTo(pageRect.left, start);
                linePath.lineTo(pageRect.right * pageParameter.getPixelPerMM(), start);
                line.setPath(linePath);
                decoContainer.add(line);
                start += lineDistance;
            }
        }
        if (pageParameter.getLineDistanceX() != Float.MAX_VALUE) {
            float lineDistance = pageParameter.getLineDistanceX() * pageParameter.getPixelPerMM();
            float start = pageRect.left;
            float end = pageRect.right * pageParameter.getPixelPerMM();

            while (start < end) {
                SVGPath line = new SVGPath();
                line.setStrokePaint(decoPaint);
                SMPath linePath = new SMPath();
                linePath.moveTo(start, pageRect.top);
                linePath.lineTo(start, pageRect.bottom *  pageParameter.getPixelPerMM());
                line.setPath(linePath);
                decoContainer.add(line);
                start += lineDistance;
            }
        }
        return decoContainer;

    }

}
