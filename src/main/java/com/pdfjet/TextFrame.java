/*
 * Lays out a list of paragraphs, each made of styled TextLine runs, inside a rectangle on a PDF
 * page. It wraps words at the frame width and stops when the next row would fall below the bottom
 * edge. drawOn walks the paragraphs and their lines and hands each run to drawTextLine together
 * with the current pen position. drawTextLine wraps and draws the run, then returns either an end
 * position (text null) or the undrawn remainder. On overflow, drawOn packs the remainder and all
 * later lines and paragraphs into a new TextFrame for the caller to place. Location, width and
 * height must be set before drawOn, because wrapping and the bottom check read them.
 */
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class TextFrame {
  private float left;
  private float top;
  private float width;
  private float height;

  private float currentX;
  private float currentY;

  private List<Paragraph> paragraphs;

  private Font font;
  private Font fallbackFont;
  private float leading;
  private float paragraphLeading;
  /**
   * Start point {x, baseline y} of each paragraph's first line; entries are appended on every
   * drawOn call and never cleared, so repeated calls accumulate them.
   */
  private List<float[]> beginParagraphPoints;
  /**
   * End point of each paragraph whose last line was placed in full; a paragraph cut off by
   * overflow gets a begin point but no end point.
   */
  private List<float[]> endParagraphPoints;

  /**
   * Gap added after a TextLine flagged with a trailing space, so the paragraph's next run
   * continues on the same row; it defaults to the width of one space in the first font.
   */
  private float spaceBetweenTextLines;

  /**
   * Takes the fonts from the first line of the first paragraph, so a non-null list needs at least
   * one paragraph with one line. Leading defaults to the font's body height and paragraph spacing
   * to twice that. A null list leaves every field unset, as drawOn does for the position-only
   * frame it returns.
   */
  public TextFrame(final List<Paragraph> paragraphs) throws Exception {
    if (paragraphs != null) {
      this.paragraphs = paragraphs;
      font = paragraphs.get(0).list.get(0).getFont();
      fallbackFont = paragraphs.get(0).list.get(0).getFallbackFont();
      leading = font.getBodyHeight();
      paragraphLeading = 2f * leading;
      beginParagraphPoints = new ArrayList<float[]>();
      endParagraphPoints = new ArrayList<float[]>();
      spaceBetweenTextLines = font.stringWidth(fallbackFont, " ");
    }
  }

  public TextFrame setLocation(float x, float y) {
    this.left = x;
    this.top = y;
    return this;
  }

  public TextFrame setWidth(final float w) {
    this.width = w;
    return this;
  }

  public TextFrame setHeight(final float h) {
    this.height = h;
    return this;
  }

  public TextFrame setLeading(final float leading) {
    this.leading = leading;
    return this;
  }
  
  public TextFrame setParagraphLeading(final float paragraphLeading) {
    this.paragraphLeading = paragraphLeading;
    return this;
  }
  
  public List<float[]> getBeginParagraphPoints() {
    return beginParagraphPoints;
  }
  
  public List<float[]> getEndParagraphPoints() {
    return endParagraphPoints;
  }

  public TextFrame setSpaceBetweenTextLines(final float space) {
    this.spaceBetweenTextLines = space;
    return this;
  }
  
  public List<Paragraph> getParagraphs() {
    return this.paragraphs;
  }

  public TextFrame drawOn(final Page page) throws Exception {
    return drawOn(page, true);
  }
  
  /**
   * With draw false the same layout runs without drawing, so a caller can find where text ends or
   * whether it overflows; paragraph points are still recorded.
   */
  public TextFrame drawOn(final Page page, boolean draw) throws Exception {
    currentX = left;
    // Starts on the first baseline: the top edge plus the font's ascent.
    currentY = top + font.getAscent();
    
    for (int i = 0; i < paragraphs.size(); i++) {
      Paragraph paragraph = paragraphs.get(i);
      StringBuilder text = new StringBuilder();
      for (TextLine line : paragraph.list) {
        text.append(line.getText());
      }
      int nLines = paragraph.list.size();
      for (int j = 0; j < nLines; j++) {
        TextLine textLine = paragraph.list.get(j);
        if (j == 0) {
          beginParagraphPoints.add(new float[] {currentX,currentY});
        }
        // The paragraph's first line carries the whole paragraph text as alternate and actual
        // text, and later lines carry a single space, so the text is exposed once.
        textLine.setAltDescription(j==0?text.toString():" ");
        textLine.setActualText(j==0?text.toString():" ");
        TextLine returnLine = drawTextLine(page, currentX, currentY, textLine, draw);
        // Non-null text means drawTextLine ran out of height. The remainder heads a new paragraph,
        // followed by this paragraph's unread lines and every later paragraph. The new frame takes
        // its fonts and leading from that remainder and has zero location and size until the
        // caller sets them.
        if (returnLine.getText() != null) {
          List<Paragraph> retP = new ArrayList<Paragraph>();
          Paragraph par = new Paragraph(returnLine);
          for (int k = j+1; k < nLines; k++) {
            par.add(paragraph.list.get(k));
          }
          retP.add(par);
          for (int k = i+1; k < paragraphs.size(); k++) {
            retP.add(paragraphs.get(k));
          }
          return new TextFrame(retP);
        }
        if (j == nLines - 1) {
          endParagraphPoints.add(new float[] {returnLine.x, returnLine.y});
        }
        // The next run starts where this one ended, on the same row, so differently styled lines
        // flow together.
        currentX = returnLine.x;
        if (textLine.getTrailingSpace()) {
          currentX += spaceBetweenTextLines;
        }
        currentY = returnLine.y;
        
        
      }
      currentX = left;
      // Paragraph spacing is added to the paragraph's last baseline, so the default of two
      // leadings leaves one blank row between paragraphs.
      currentY += paragraphLeading;      
    }
    // When everything fits, the returned frame only carries a location: the left edge below the
    // last paragraph, adjusted by the font's descent, for placing following content.
    TextFrame textFrame = new TextFrame(null);
    textFrame.setLocation(currentX, currentY + font.getDescent());
    return textFrame;
  }

  /**
   * Splits the run on whitespace and collects words while each one fits in the width left on the
   * row; the comparison is strict, so a chunk exactly filling the row wraps. Example with left 0
   * and width 100: chunks of 30 and 35 bring x to 65. A next chunk of 40 fails 40 < 35, so the
   * 65-wide text is drawn at 65 - 65 = 0, and the word starts a new row one leading lower.
   */
  public TextLine drawTextLine(final Page page, float x_text, float y_text,
      final TextLine t, boolean draw) throws Exception {
    final Font textFont = t.getFont();
    final Font textFallbackFont = t.getFallbackFont();
    int currentColor = t.getColor();
    StringBuilder chunkBox = new StringBuilder();
    String[] notesTxtTokenized = t.getText().split("\\s+");
    TextLine retLine;
    boolean firstPart = true;
    
    for (int i = 0; i < notesTxtTokenized.length; i++) {
      String chunk;
      if (i == 0){
        chunk = notesTxtTokenized[i];
      } else {
        chunk = " " + notesTxtTokenized[i];
      }
      final float chunkWidth = textFont.stringWidth(textFallbackFont, chunk);
      if (chunkWidth < width -(x_text-left)) {
        chunkBox.append(chunk);
        x_text += textFont.stringWidth(textFallbackFont, chunk);
      } else {
        // Only the first drawn segment of a run keeps the alternate and actual text; later
        // segments get a space so the text is not repeated.
        if (draw) {
          new TextLine(textFont, chunkBox.toString())
              .setFallbackFont(textFallbackFont)
              .setLocation(x_text-textFont.stringWidth(textFallbackFont, chunkBox.toString()), y_text+t.getVerticalOffset())
              .setColor(currentColor)
              .setUnderline(t.getUnderline())
              .setStrikeout(t.getStrikeout())
              .setLanguage(t.getLanguage()).setAltDescription(firstPart?t.getAltDescription():" ").setActualText(firstPart?t.getActualText():" ")
              .drawOn(page);
          firstPart = false;
        }
        // The wrapped word is measured without its leading space, since it now starts the row.
        x_text = left + textFont.stringWidth(textFallbackFont,
            notesTxtTokenized[i]);
        y_text += leading;
        chunkBox.setLength(0);
        chunkBox.append(notesTxtTokenized[i]);
        
        
        // If the new row's descent would cross the bottom edge, the wrapped word and all remaining
        // words are joined with single spaces. They form a TextLine at the left edge in the run's
        // style, returned undrawn for drawOn to carry into the overflow frame.
        if (textFont.getDescent() + y_text > top + height) {
          for (++i; i < notesTxtTokenized.length; i++) {
            chunkBox.append(" ").append(notesTxtTokenized[i]);
          }
          retLine = new TextLine(textFont, chunkBox.toString())
              .setFallbackFont(textFallbackFont)
              .setVerticalOffset(t.getVerticalOffset())
              .setColor(currentColor)
              .setUnderline(t.getUnderline())
              .setStrikeout(t.getStrikeout())
              .setLanguage(t.getLanguage());
          retLine.setLocation(left, y_text); 
          return retLine;
        }
      }
    }
    if (draw) {
       new TextLine(textFont, chunkBox.toString())
      .setFallbackFont(textFallbackFont)
      .setLocation(x_text-textFont.stringWidth(textFallbackFont, chunkBox.toString()), y_text+t.getVerticalOffset())
      .setColor(currentColor)
      .setUnderline(t.getUnderline())
      .setStrikeout(t.getStrikeout())
      .setLanguage(t.getLanguage())
      .setAltDescription(firstPart?t.getAltDescription():" ")
      .setActualText(firstPart?t.getActualText():" ").drawOn(page);
    }
    // Null text signals that the whole run was placed; the location is the pen position after its
    // last word, where the next run continues.
    retLine = new TextLine(textFont, null);
    retLine.setLocation(x_text, y_text);
    return retLine;
  }

}
