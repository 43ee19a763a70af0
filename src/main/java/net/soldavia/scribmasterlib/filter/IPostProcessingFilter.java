/*
 * Lets a filter change a finished path in place, given the view matrix that was current.
 */
package net.soldavia.scribmasterlib.filter;

import android.graphics.Matrix;

import net.soldavia.scribmasterlib.primitives.SMPath;

public interface IPostProcessingFilter {

    void filter(SMPath smPath, Matrix matrix);

}
