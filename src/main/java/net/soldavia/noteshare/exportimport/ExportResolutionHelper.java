/*
 * Builds the export sizes offered for the current view as scaled copies of its width and height,
 * in steps of 0.5. Three parallel arrays share indices, so a label taken from getResolutionStrings
 * maps back to its width and height through the two lookup methods. The view size is read once in
 * the constructor; before layout, View.getWidth and getHeight return 0 and every entry would be
 * "0x0".
 */
package net.soldavia.noteshare.exportimport;

import android.content.Context;

import net.soldavia.scribmasterlib.DrawView;

public class ExportResolutionHelper {

	int xResolution;
	int yResolution;
	String standardResolution;
	String[] resolutionStrings;
	int[] xResolutions;
	int[] yResolutions;
	static final float RESFACTOR=0.5f;
	static final int HIGHRESOLUTION=800;
	/**
	 * Three sizes by default; the constructor adds a fourth when either side exceeds
	 * HIGHRESOLUTION.
	 */
	int num=3;

	public ExportResolutionHelper(Context context, DrawView view) {
		float factor=RESFACTOR;
		xResolution=view.getWidth(); 
		yResolution=view.getHeight();
		standardResolution=xResolution+"x"+yResolution;
		if (xResolution>HIGHRESOLUTION || yResolution>HIGHRESOLUTION){
			num++;
		}
		resolutionStrings = new String[num];
		xResolutions = new int[num];
		yResolutions = new int[num];
		// Factors run 0.5, 1.0, 1.5 (and 2.0). For a 1000x600 view: "500x300", "1000x600",
		// "1500x900", "2000x1200". Index 1 always equals standardResolution because rounding x*1.0
		// gives back x.
		for (int i=0; i<num; i++){
			xResolutions[i]=Math.round(xResolution*factor);
			yResolutions[i]=Math.round(yResolution*factor);
			resolutionStrings[i]=xResolutions[i]+"x"+yResolutions[i];
			factor=factor+RESFACTOR;
		}
	}
	
	/**
	 * Linear search over the labels; a label that is not in the list returns 0.
	 */
	public int getXResolutionForString(String res) {
		int result=0;
		int index=0;
		for (String resStr: resolutionStrings){
			if (res.equals(resStr)){
				result=xResolutions[index];
				break;
			} 
			index++;
		}
		return result;
	}
	
	public int getYResolutionForString(String res) {
		int result=0;
		int index=0;
		for (String resStr: resolutionStrings){
			if (res.equals(resStr)){
				result=yResolutions[index];
				break;
			} 
			index++;
		}
		return result;
	}


	public String getStandardResolution() {
		return standardResolution;
	}

	public String[] getResolutionStrings() {
		return resolutionStrings;
	}

	public int[] getxResolutions() {
		return xResolutions;
	}

	public int[] getyResolutions() {
		return yResolutions;
	}

	public int getxResolution() {
		return xResolution;
	}

	public int getyResolution() {
		return yResolution;
	}

	public int getNum() {
		return num;
	}

}
