package net.soldavia.scribmasterlib.filter;

import android.graphics.Matrix;

import net.soldavia.scribmasterlib.primitives.SMPath;

/**
 * Filter which reduces and simplifies the path and afterwards converts it to bezier curves. 
 *
 */
public class SmoothFilter implements IPostProcessingFilter {
	protected int gaussSmooth=1;
	protected int reduceDistance=2;
	
	public SmoothFilter() {
		super();
	}
	
	public SmoothFilter(int GaussSmooth, int ReduceDistance) {
		super();
		this.gaussSmooth = GaussSmooth;
		this.reduceDistance = ReduceDistance;
	}



	@Override
	public void filter(SMPath path, Matrix m) {
		// Reduce, then smooth, then convert to beziers. The native path is rebuilt last so it
		// reflects all three changes.
		path.reduce(reduceDistance);
		path.filter(gaussSmooth);
		//just use cubic bezier curves
		path.simpleConvertToBezier();
		path.recreateNativePath();
	}
	

}
