/*
 * Enumerates the pen modes a paint can take, each with a lowercase label returned by toString and
 * parsed back by fromString. The boolean queries group the modes by switch fall-through: which
 * ones vary in width, read pen pressure, apply pressure without a pen, are marked premium, or need
 * a buffer bitmap. DRAW_MARKER varies in width but uses no pen pressure.
 */
package net.soldavia.scribmasterlib.primitives;

import java.io.Serializable;

/**
 * Different PenStyle constants to be used with a SMPaint.
 */
public enum PenStyle implements Serializable {
    DRAW("draw"),ERASE("erase"),BLUR("blur"),EMBOSS("emboss"),DRAW_PRESSURE("pressure"), DRAW_SPEED("speedpressure"), DRAW_SPEEDCAL("speedcal"), DRAW_ART("art"), DRAW_MARKER("marker"), DRAW_WETBRUSH("wetbrush"), DRAW_PENCIL("pencil"), DRAW_FILLEDPATH("filledpath");
    /**
     * Text form used by toString and matched case-insensitively in fromString.
     */
    String label;
    
    PenStyle(String s) {
        label=s;
    }

    public boolean hasVariableWidth() {
    	switch(this) {
		case DRAW_PRESSURE:
		case DRAW_SPEED:
		case DRAW_SPEEDCAL:
		case DRAW_PENCIL:
		case DRAW_ART:
		case DRAW_MARKER:
    	case DRAW_WETBRUSH:
    	case DRAW_FILLEDPATH:
    		return true;
    		default:
    	}
    	return false;
    }

    public boolean usePenPressure() {
        switch(this) {
            case DRAW_PRESSURE:
            case DRAW_PENCIL:
            case DRAW_WETBRUSH:
            case DRAW_ART:
            case DRAW_FILLEDPATH:
            case DRAW_SPEED:
            case DRAW_SPEEDCAL:
                return true;
            default:
        }
        return false;
    }

    /**
     * A subset of usePenPressure: only DRAW_PRESSURE, DRAW_SPEED and DRAW_SPEEDCAL.
     */
    public boolean usePressureWithoutPen() {
        switch(this) {
            case DRAW_PRESSURE:
            case DRAW_SPEED:
            case DRAW_SPEEDCAL:
                return true;
            default:
        }
        return false;
    }

    public boolean premiumOnly() {
        switch(this) {
            case DRAW_WETBRUSH:
            case DRAW_PENCIL:
                return true;
            default:
        }
        return false;
    }
    
    /**
     * True only for the three modes that are not plain drawing strokes: ERASE, BLUR and EMBOSS.
     */
    public boolean useBufferBitmap() {
    	switch(this) {
    	case ERASE:
    	case BLUR:
    	case EMBOSS:
    		return true;
    	default:
    	}
    	return false;
    }
    
    public String toString() {
        return label;
    }
    /**
     * Compares text against each label without regard to case, so "Marker" gives DRAW_MARKER.
     * Unmatched text falls back to DRAW. A null argument throws, because equalsIgnoreCase is
     * called on it.
     */
    public static PenStyle fromString(String text) {
        return text.equalsIgnoreCase(DRAW.toString()) ? DRAW :
                text.equalsIgnoreCase(ERASE.toString()) ? ERASE : 
                text.equalsIgnoreCase(BLUR.toString()) ? BLUR : 
                text.equalsIgnoreCase(EMBOSS.toString()) ? EMBOSS : 
                text.equalsIgnoreCase(DRAW_PRESSURE.toString()) ? DRAW_PRESSURE : 
                 text.equalsIgnoreCase(DRAW_SPEED.toString()) ? DRAW_SPEED : 
                 text.equalsIgnoreCase(DRAW_SPEEDCAL.toString()) ? DRAW_SPEEDCAL : 
                 text.equalsIgnoreCase(DRAW_ART.toString()) ? DRAW_ART : 
                 text.equalsIgnoreCase(DRAW_MARKER.toString()) ? DRAW_MARKER : 
                 text.equalsIgnoreCase(DRAW_PENCIL.toString()) ? DRAW_PENCIL : 
                 text.equalsIgnoreCase(DRAW_WETBRUSH.toString()) ? DRAW_WETBRUSH : 
                 text.equalsIgnoreCase(DRAW_FILLEDPATH.toString()) ? DRAW_FILLEDPATH:DRAW;
    }

}
