/*
 * Declares how a node folds a matrix into its geometry, exposes its matrix, and resets it.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.Matrix;

public interface ITransformablePoints {
	
	public void transform(Matrix matrix, boolean includeStrokeWidth);
	
	public Matrix getMatrix();
	
	public void resetMatrix();

}
