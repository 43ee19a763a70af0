/*
 * Shared drawing constants: the drawing tool modes with string conversion, finger gesture states,
 * and numeric values for tolerances, pressures, zoom limits and layer name prefixes. Classes pick
 * these up by implementing the interface.
 */
package net.soldavia.scribmasterlib;

import android.graphics.Color;
import android.graphics.Matrix;

public interface DrawingConstants {
	static enum FormMode {
		FREEHAND, FILL, LINE, OVAL, RECTANGLE, SELECTION, BEZIER, PIPETTE, TEXT, OBJECT_ERASER;

		// decide if opaque "background type" mode
		public boolean deleteBackgroundForDrawing() {
			// True for every mode except FREEHAND.
			return (this != FREEHAND);
		}

		@Override
		public String toString() {
			return name();
		}

		/**
		 * Matches exact, case-sensitive names only; any other text, including lowercase names,
		 * falls back to FREEHAND, and a null argument throws NullPointerException.
		 */
		public static FormMode fromString(String s) {
			if (s.equals(FILL.name())) {
				return FILL;
			}
			if (s.equals(LINE.name())) {
				return LINE;
			}
			if (s.equals(OVAL.name())) {
				return OVAL;
			}
			if (s.equals(RECTANGLE.name())) {
				return RECTANGLE;
			}
			if (s.equals(SELECTION.name())) {
				return SELECTION;
			}
			if (s.equals(BEZIER.name())) {
				return BEZIER;
			}
			if (s.equals(PIPETTE.name())) {
				return PIPETTE;
			}
			if (s.equals(TEXT.name())) {
				return TEXT;
			}
			if (s.equals(OBJECT_ERASER.name())) {
				return OBJECT_ERASER;
			}
			return FREEHAND;
		}

		/**
		 * Only FREEHAND is pen-only, which is the exact opposite of deleteBackgroundForDrawing.
		 */
		public boolean penOnlyMode() {
			return equals(FREEHAND);
		}
	};

	static enum FingerState {
		NONE, DRAG, ZOOM
	};

	static final int ERASERWIDTH = 25;
	static final int DEFAULT_OPAQUE_BG_COLOR = Color.WHITE;
	static final int DEFAULT_BITMAP_COLOR = Color.TRANSPARENT;

	static final float PICK_TOLERANCE = 8;
	static final int BUFFER_SEGMENTS = 15;
	static final float MINIMUM_FINGER_DRAG_DISTANCE = 5;
	
	static final float MINIMUM_STROKEWIDTH = 1;
	static final float MINIMUM_PRESSURE = 0.01f;
	static final float ZOOMTOLERANCE=0.025f;

	static final int TOLERANCE_LINE = 5;
	static final int TOLERANCE_POINT = 2;
	static final String LAYER_PREFIX = "Layer ";
	static final String IMAGELAYER_PREFIX = "image ";
	static final float ADD_TO_PRESSURE = 0.1f;
	
    public static final int STD_TEXT_SIZE = 12;
	static final int PAUSE_AFTER_ZOOM=300;
	/**
	 * One shared Matrix that starts as identity; because Matrix is mutable, changing it would
	 * change it for every class that uses it.
	 */
	static final Matrix UNITY_MATRIX=new Matrix();
	/**
	 * Zoom factors are bounded to the range 0.01 to 100.
	 */
	static final float MAX_ZOOM=100;
	static final float MIN_ZOOM=0.01f;

	
}
