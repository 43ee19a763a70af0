/*
 * Declares two float constants that implementing or referencing classes share.
 */
package net.soldavia.scribmasterlib.primitives;

public interface DrawPressurePathConstants {
    public static final float MINWIDTH = 0.2f;
    public static final float MARKER_WIDTH_FACTOR = 1.0f;

}
