/*
 * Lets a filter replace the view matrix with one adjusted to the page described by the
 * PageParameter.
 */
package net.soldavia.scribmasterlib.filter;

import android.graphics.Matrix;

import net.soldavia.scribmasterlib.page.PageParameter;

public interface IPageMatrixFilter {

    Matrix filterResultMatrix(Matrix currentMatrix, PageParameter pageParameter);

}
