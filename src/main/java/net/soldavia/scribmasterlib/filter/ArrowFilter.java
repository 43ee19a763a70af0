/*
 * Adds arrow heads to a path as markers. filter reads the matrix's x scale, adds a head at the
 * start and/or end as configured, then rebuilds the native path. Each head is a V of two strokes
 * from the origin to (-w, w) and (-w, -w), with w = penWidth * 2 * zoom. The V is rotated to the
 * stroke direction near that end and moved onto the path's first or last point.
 */
package net.soldavia.scribmasterlib.filter;

import android.graphics.Matrix;

import java.util.List;

import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.SMPath;

public class ArrowFilter implements IPostProcessingFilter{
    
    public static final float ARROW_WIDTH_FACTOR = 2;
    protected float penWidth=1;
    protected boolean startArrow=false;
    protected boolean endArrow=true;
    
    public ArrowFilter(float penWidth){
        this.penWidth=penWidth;
    }
    
    public ArrowFilter(float penWidth,boolean startArrow, boolean endArrow){
        this.penWidth=penWidth;
        this.endArrow=endArrow;
        this.startArrow=startArrow;
    }
    
    @Override
    public void filter(SMPath path, Matrix matrix) {
        float[] values=new float[9];
        matrix.getValues(values);
        if(startArrow){
            // The head grows with the matrix's x scale, i.e. with zoom.
            addArrowHead(path, values[Matrix.MSCALE_X], true);
        }
        if(endArrow){
            addArrowHead(path, values[Matrix.MSCALE_X], false);
        }
        path.recreateNativePath();
    }

    public void addArrowHead(SMPath path, float zoomFactor, boolean start) {
        SMPath arrow;
        List<PathAction> actions = path.getActions();
        // A path with fewer than two actions has no direction, so no head is added.
        if (actions.size() < 2) {
            return;
        }
        arrow = new SMPath();
        // Example: penWidth 3 at zoom 1 gives strokes reaching 6 units back from the tip.
        float aWidth = penWidth * ARROW_WIDTH_FACTOR * zoomFactor;
        arrow.moveTo(0, 0);
        arrow.lineTo(-aWidth, aWidth, 0.8f);
        arrow.moveTo(-aWidth, -aWidth);
        arrow.lineTo(0, 0, 0.8f);
        
        PathAction triPoint1 = null;
        PathAction triPoint2 = null;
        PathAction triPoint3 = null;
        // For paths with more than 5 actions, the direction comes from points a few actions away
        // from the end, rather than from the first and last points. At the start the direction
        // runs from the later point toward the earlier one, so the head points outward.
        if (start) {
            triPoint3 = actions.get(0);
            if (actions.size() > 5) {
                triPoint2 = actions.get(1);
                triPoint1 = actions.get(3);
            }else{
                triPoint2 = actions.get(0);
                triPoint1 = actions.get(actions.size() - 1);
            }
        } else {
            triPoint3 = actions.get(actions.size() - 1);
            if (actions.size() > 5) {
                triPoint2 = actions.get(actions.size() - 3);
                triPoint1 = actions.get(actions.size() - 4);
            }else{
                triPoint1 = actions.get(0);
                triPoint2 = triPoint3;
            }
        }
        double angle = Math.atan2(triPoint2.getDestY()
                - triPoint1.getDestY(), triPoint2.getDestX()
                - triPoint1.getDestX());
        // Rotating by degrees - 360 equals rotating by degrees. Example: a direction along +x
        // gives 0, so the V opens toward -x with its tip on the end point.
        float degrees = (float)angle * 180f / (float) Math.PI;
        Matrix m = new Matrix();
        m.postRotate(degrees - 360);
        m.postTranslate(triPoint3.getDestX(), triPoint3.getDestY());
        arrow.transform(m, false);
        path.addMarker(arrow);
    }
}
