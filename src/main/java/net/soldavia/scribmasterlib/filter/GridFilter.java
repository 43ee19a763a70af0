/*
 * Snaps a screen point to grid lines set in the page parameters. The inverted view matrix turns
 * the screen x or y into page pixels, and the remainder after dividing by the line spacing gives
 * the position inside a cell. A point in the lower 30% of a cell moves back to the previous line,
 * one in the upper 30% moves on to the next, and points in the middle 40% stay put. An axis whose
 * spacing is Float.MAX_VALUE is not snapped.
 */
package net.soldavia.scribmasterlib.filter;

import android.graphics.Matrix;

import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPath;

public class GridFilter implements IMovementFilter{

    public final static float INVERSE_TOLERANCE = 0.2f;
    protected float[] tempValues = new float[9];
    protected Matrix inverse=new Matrix();

    protected float lineDistanceX;
    protected float lineDistanceY;

    protected float xOffset=0;
    protected float yOffset=0;
    protected float scale=1;
    protected PageParameter pageParameter;

    public GridFilter(PageParameter pageParameter) {
        this.pageParameter=pageParameter;
        if(pageParameter.getLineDistanceX()!=Float.MAX_VALUE){
            // Line spacing is given in millimetres and converted to page pixels here.
            lineDistanceX=pageParameter.getLineDistanceX()*pageParameter.getPixelPerMM();
        }
        if(pageParameter.getLineDistanceY()!=Float.MAX_VALUE){
            lineDistanceY=pageParameter.getLineDistanceY()*pageParameter.getPixelPerMM();
        }
    }


    @Override
    public Point filter(float x, float y, SMPath smPath, Matrix matrix, DrawingConstants.FormMode mode) {
        Point myPoint = new Point(x, y);
        matrix.invert(inverse);
        inverse.getValues(tempValues);
        xOffset = tempValues[Matrix.MTRANS_X];
        yOffset = tempValues[Matrix.MTRANS_Y];
        scale = tempValues[Matrix.MSCALE_X];
        if(pageParameter.getLineDistanceX()!=Float.MAX_VALUE){
            float xOffsetMod = (xOffset + scale * x) % lineDistanceX;
            if (xOffsetMod < lineDistanceX / 2 - lineDistanceX * INVERSE_TOLERANCE) {
                myPoint.x = x - xOffsetMod / scale;
            }else if(xOffsetMod > lineDistanceX / 2 + lineDistanceX * INVERSE_TOLERANCE){
                myPoint.x = x + (lineDistanceX - xOffsetMod)/scale;
            }
        }

        if(pageParameter.getLineDistanceY()!=Float.MAX_VALUE){
            float yOffsetMod = (yOffset + scale * y) % lineDistanceY;
            if (yOffsetMod < lineDistanceY / 2 - lineDistanceY * INVERSE_TOLERANCE) {
                myPoint.y = y - yOffsetMod / scale;
            }else if(yOffsetMod > lineDistanceY / 2 + lineDistanceY * INVERSE_TOLERANCE){
                myPoint.y = y + (lineDistanceY - yOffsetMod) /scale;
            }
        }
        return myPoint;
    }


}
