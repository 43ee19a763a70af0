/*
 * Holds pen state as plain mutable fields with getters and setters, starting as a freehand draw
 * pen with smoothing off.
 */
package net.soldavia.noteshare.helper;

import net.soldavia.scribmasterlib.DrawingConstants;
import net.soldavia.scribmasterlib.primitives.PenStyle;

public class LastPenSettings {
	/**
	 * Fields are protected and unvalidated, so null can be stored and returned.
	 */
	protected PenStyle penStyle=PenStyle.DRAW;
	protected DrawingConstants.FormMode formMode=DrawingConstants.FormMode.FREEHAND;
	protected boolean smooth=false;
	
	public PenStyle getPenStyle() {
		return penStyle;
	}
	public void setPenStyle(PenStyle penStyle) {
		this.penStyle = penStyle;
	}
	public DrawingConstants.FormMode getFormMode() {
		return formMode;
	}
	public void setFormMode(DrawingConstants.FormMode formMode) {
		this.formMode = formMode;
	}
	public boolean isSmooth() {
		return smooth;
	}
	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}
	
	


}
