package com.pdfjet;

/**
 * Small replacement for the PDF library's font, written from its callers: a standard font at a
 * size, with the metrics TextFrame lays out with.
 */
public class Font {

	protected CoreFont coreFont;
	protected String name;
	protected float size = 12;

	public Font(PDF pdf, CoreFont coreFont) {
		this.coreFont = coreFont;
		this.name = pdf.fontName(coreFont);
	}

	public void setSize(float size) {
		this.size = size;
	}

	public float getSize() {
		return size;
	}

	public float getAscent() {
		return coreFont.ascent * size / 1000f;
	}

	public float getDescent() {
		return coreFont.descent * size / 1000f;
	}

	public float getBodyHeight() {
		return getAscent() + getDescent();
	}

	/**
	 * Width of the text at this size; the standard fonts have a width for every character, so the
	 * fallback font is not needed.
	 */
	public float stringWidth(Font fallbackFont, String text) {
		float width = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			width += coreFont.width(text.charAt(i));
		}
		return width * size / 1000f;
	}
}
