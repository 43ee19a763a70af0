package com.pdfjet;

/**
 * Small replacement for the PDF library's standard fonts, written from its callers: Helvetica
 * with its metrics (thousandths of the size; widths of the characters 32 to 126).
 */
public enum CoreFont {

	HELVETICA("Helvetica", 718, 207, new int[] { 278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278,
			333, 278, 278, 556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, 1015, 667,
			667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667,
			944, 667, 667, 611, 278, 278, 278, 469, 556, 333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500,
			222, 833, 556, 556, 556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584 });

	final String baseFont;
	final int ascent;
	final int descent;
	final int[] widths;

	CoreFont(String baseFont, int ascent, int descent, int[] widths) {
		this.baseFont = baseFont;
		this.ascent = ascent;
		this.descent = descent;
		this.widths = widths;
	}

	int width(char c) {
		return c >= 32 && c < 32 + widths.length ? widths[c - 32] : 556;
	}
}
