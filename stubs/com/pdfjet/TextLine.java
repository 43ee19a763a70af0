/*
 * Holds one line's settings and draws it in drawOn. In this stub the fallback font is stored but
 * never used to draw, unlike PDFjet's TextLine, which draws characters the main font lacks with
 * the fallback font.
 */
package com.pdfjet;

/**
 * Small replacement for the PDF library's text line, written from its callers: one line of text
 * in a font and colour, its baseline starting at (x, y).
 */
public class TextLine {

	public float x;
	public float y;
	protected Font font;
	protected Font fallbackFont;
	protected String text;
	protected int color = 0x000000;
	protected boolean underline = false;
	protected boolean strikeout = false;
	protected boolean trailingSpace = true;
	protected float verticalOffset = 0;
	protected String language;
	protected String altDescription;
	protected String actualText;

	public TextLine(Font font) {
		this(font, "");
	}

	public TextLine(Font font, String text) {
		this.font = font;
		this.text = text;
	}

	public TextLine setText(String text) {
		this.text = text;
		return this;
	}

	public String getText() {
		return text;
	}

	public TextLine setLocation(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Font getFont() {
		return font;
	}

	public TextLine setFallbackFont(Font fallbackFont) {
		this.fallbackFont = fallbackFont;
		return this;
	}

	public Font getFallbackFont() {
		return fallbackFont;
	}

	/** An RGB colour, 0xRRGGBB. */
	public TextLine setColor(int color) {
		this.color = color;
		return this;
	}

	public int getColor() {
		return color;
	}

	public TextLine setUnderline(boolean underline) {
		this.underline = underline;
		return this;
	}

	public boolean getUnderline() {
		return underline;
	}

	public TextLine setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
		return this;
	}

	public boolean getStrikeout() {
		return strikeout;
	}

	public boolean getTrailingSpace() {
		return trailingSpace;
	}

	public TextLine setVerticalOffset(float verticalOffset) {
		this.verticalOffset = verticalOffset;
		return this;
	}

	public float getVerticalOffset() {
		return verticalOffset;
	}

	public TextLine setLanguage(String language) {
		this.language = language;
		return this;
	}

	public String getLanguage() {
		return language;
	}

	public TextLine setAltDescription(String altDescription) {
		this.altDescription = altDescription;
		return this;
	}

	public String getAltDescription() {
		return altDescription;
	}

	public TextLine setActualText(String actualText) {
		this.actualText = actualText;
		return this;
	}

	public String getActualText() {
		return actualText;
	}

	/**
	 * Draws the text upright in the page's downward coordinates. Actual text and language go into
	 * a marked content span for text extraction.
	 */
	public void drawOn(Page page) {
		if (text == null || text.length() == 0) {
			return;
		}
		float baseline = y + verticalOffset;
		page.save();
		if (actualText != null || language != null) {
			page.append("/Span <<" + (actualText != null ? " /ActualText " + string(actualText) : "")
					+ (language != null ? " /Lang " + string(language) : "") + " >> BDC\n");
		}
		page.setBrushColor(color);
		page.append("BT " + font.name + " " + Page.num(font.getSize()) + " Tf 1 0 0 -1 " + Page.num(x) + " "
				+ Page.num(baseline) + " Tm " + string(text) + " Tj ET\n");
		float width = font.stringWidth(fallbackFont, text);
		if (underline || strikeout) {
			page.setPenColor(color);
			page.setPenWidth(font.getSize() / 20);
		}
		if (underline) {
			line(page, baseline + font.getDescent() / 2, width);
		}
		if (strikeout) {
			line(page, baseline - font.getAscent() / 3, width);
		}
		if (actualText != null || language != null) {
			page.append("EMC\n");
		}
		page.restore();
	}

	protected void line(Page page, float lineY, float width) {
		page.moveTo(x, lineY);
		page.lineTo(x + width, lineY);
		page.strokePath();
	}

	/** A PDF string in WinAnsi; characters beyond Latin-1 become '?'. */
	static String string(String s) {
		StringBuilder b = new StringBuilder("(");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(' || c == ')' || c == '\\') {
				b.append('\\');
			}
			b.append(c > 255 ? '?' : c);
		}
		return b.append(')').toString();
	}
}
