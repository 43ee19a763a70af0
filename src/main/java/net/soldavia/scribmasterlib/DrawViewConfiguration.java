/*
 * Holds drawing-view settings with their defaults: selection colours, eraser and selection sizes,
 * unit conversion factors, and input and zoom flags. Most fields have getters and some have
 * setters. The protected fields can also be assigned by subclasses or same-package code, and
 * fields without setters, such as the colours and unit factors, keep their defaults unless
 * assigned that way.
 */
package net.soldavia.scribmasterlib;

import android.graphics.Color;

public class DrawViewConfiguration {

	
	/**
	 * Parsed once per instance into an opaque ARGB int; the two border colours are plain black and
	 * white.
	 */
	protected int selectionColor = Color.parseColor("#FF7373");
	protected int selectionBorderColor1 = Color.BLACK;
	protected int selectionBorderColor2 = Color.WHITE;
	
	protected float eraserStrokeWidthFactor=2f;
	protected boolean eraseObjects=false;
	protected float textSize=0;
	/**
	 * These sizes are named in dp but are stored as raw numbers, and no conversion to pixels
	 * happens in this class.
	 */
	protected int dpSelectionLineWidth=5;
	protected int dpSelectorSize=12;
	protected float dpSelectionPointRadius=4;
	protected boolean scaleLineWidth=false;
	protected boolean noOutline=false;
	/**
	 * The three unit factors default to 1, so any conversion through them leaves values unchanged
	 * until they are assigned.
	 */
	protected float pixelsForDp=1;
	protected float pixelPerMM=1;
	protected float pixelPerPT=1;
	/**
	 * One-finger canvas moving and embedding images in SVG are on by default, while stylus-only
	 * input and zoom lock are off.
	 */
	protected boolean zoomLock=false;
	protected boolean embedImagesIntoSvg=true;
	protected boolean useOneFingerToMoveCanvas=true;
	protected boolean stylusOnly=false;

	
	public void setUseOneFingerToMoveCanvas(boolean useOneFingerToMoveCanvas) {
		this.useOneFingerToMoveCanvas = useOneFingerToMoveCanvas;
	}

	public float getPixelsForDp() {
		return pixelsForDp;
	}

	public float getPixelPerMM() {
		return pixelPerMM;
	}

	public float getPixelPerPT() {
		return pixelPerPT;
	}

	public boolean isNoOutline() {
		return noOutline;
	}

	public void setNoOutline(boolean noOutline) {
		this.noOutline = noOutline;
	}

	public boolean isStylusOnly() {
		return stylusOnly;
	}

	public void setStylusOnly(boolean stylusOnly) {
		this.stylusOnly = stylusOnly;
	}

	public void setScaleLineWidth(boolean scaleLineWidth) {
		this.scaleLineWidth = scaleLineWidth;
	}

	public void setEmbedImagesIntoSvg(boolean embedImagesIntoSvg) {
		this.embedImagesIntoSvg = embedImagesIntoSvg;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setEraseObjects(boolean eraseObjects) {
		this.eraseObjects = eraseObjects;
	}

	public boolean isUseOneFingerToMoveCanvas() {
		return useOneFingerToMoveCanvas;
	}

	public int getSelectionColor() {
		return selectionColor;
	}

	public int getSelectionBorderColor1() {
		return selectionBorderColor1;
	}

	public int getSelectionBorderColor2() {
		return selectionBorderColor2;
	}

	public float getEraserStrokeWidthFactor() {
		return eraserStrokeWidthFactor;
	}

	public boolean isEraseObjects() {
		return eraseObjects;
	}

	public float getTextSize() {
		return textSize;
	}

	public int getDpSelectionLineWidth() {
		return dpSelectionLineWidth;
	}

	public int getDpSelectorSize() {
		return dpSelectorSize;
	}

	public float getDpSelectionPointRadius() {
		return dpSelectionPointRadius;
	}

	public boolean isScaleLineWidth() {
		return scaleLineWidth;
	}

	public boolean isEmbedImagesIntoSvg() {
		return embedImagesIntoSvg;
	}

	public boolean isZoomLock() {
		return zoomLock;
	}

	public void setZoomLock(boolean zoomLock) {
		this.zoomLock = zoomLock;
	}


	
}
