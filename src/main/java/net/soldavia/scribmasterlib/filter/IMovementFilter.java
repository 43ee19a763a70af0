package net.soldavia.scribmasterlib.filter;

import android.graphics.Matrix;

import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.primitives.Point;
import net.soldavia.scribmasterlib.primitives.SMPath;

/**
 * Lets the caller replace an incoming point, for example by snapping it.
 */
public interface IMovementFilter {

    /**
     * Adapt x/y to filtration conditions (give a calculation for x/y)
     */
    Point filter(float x, float y, SMPath smPath, Matrix matrix, DrawingConstants.FormMode mode);

}
