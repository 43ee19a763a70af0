/*
 * Multi-line text node. The text is split on newlines, and the lines are drawn one below another,
 * one line height apart; the line height is 1.2 times the measured height of the whole text. It is
 * serialized as an SVG text element, with one tspan per line when there are several lines. draw,
 * measure and serializeSVG read strokePaint and lines, so setText and initText must run first.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;

import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.svgexport.SVGTool;

import org.xmlpull.v1.XmlSerializer;

public class SVGText extends Node {
	
	public static final float LINEHEIGHTFACTOR = 1.2f;

	String text = null;
	String[] lines;
	float posX,posY;
	float textSize;
	/**
	 * Scratch rectangle, overwritten by every getLineHeight and measure call.
	 */
	Rect textBounds = new Rect();
	
	public float getX() {
		return posX;
	}
	
	public float getY() {
		return posY;
	}
	
	public String[] getLines() {
		return lines;
	}
	
	public float getTextSize() {
		return textSize;
	}
	
	public void setText(String text,float x,float y, SMPaint paint, float textSize) {
		setText(text);
		initText(x,y,paint,textSize);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SVGText p = new SVGText();
		p.text = new String(this.text);
		p.posX = this.posX;
		p.posY = this.posY;
		// The lines array is shared with the clone, not copied. The copied paint has its text size
		// set again from this node.
		p.lines = this.lines;
		p.matrix = new Matrix(this.matrix);
		p.textSize = this.textSize;
		p.strokePaint = new SMPaint(this.strokePaint);
		p.strokePaint.setTextSize(textSize);
		return p;
	}

	public void setText(String t) {
		this.text = t;
		// String.split drops trailing empty strings, so "a\n" yields a single line.
		this.lines = t.split("\n");
	}
	
	public String getText() {
		return this.text;
	}

	public void addLine(String line) {
		if (text==null) {
			text = line;
		} else {
			text = text + "\n" + line;
		}
		this.lines = text.split("\n");
	}
	
	public void initText(float x,float y,SMPaint paint,float ts) {
		this.posX = x;
		this.posY = y;
		this.textSize = ts;
		// The caller's paint object itself is stored and changed, not a copy.
		this.strokePaint = paint;
		strokePaint.setStrokeWidth(1);
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setTextSize(ts);
		strokePaint.setTypeface(Typeface.SANS_SERIF);
	}
	
	public Object getElementAtPosition(float x, float y, float distThreshold) {
		return null;
	}

	@Override
	public void drawDecorations(Canvas canvas, Matrix m, float dpFactor) {
	}

	@Override
	public Object findAndManipulatePoints(Object toModify, float ox, float oy, float x, float y, float distThreshhold) {
		return null;
	}
		@Override
	public void serializeSVG(XmlSerializer s,boolean export) throws IOException {
		if (text!=null && text.length()!=0) {
			s.startTag("", "text");
			try {
				if (matrix!=null) {
					s.attribute("", "transform", SVGTool.getMatrixString(getMatrix()));
				}
				s.attribute("","x",Float.toString(posX));
				s.attribute("","y",Float.toString(posY));
				s.attribute("","font-family","sans-serif");
				// Font size is truncated to an integer; for example, 14.7 is written as 14.
				s.attribute("","font-size",Integer.toString((int)textSize));
				s.attribute("", "style", strokePaint.getSVGFillStyle());
				int lineHeight = getLineHeight(text);
				if (lines.length>1) {
					int i=0;
					for (String line:lines) {
						s.startTag("","tspan");
						s.attribute("","x",Float.toString(posX));
						// The first tspan sits at y. Each later one moves down by lineHeight
						// through dy.
						if (i >0) {
							s.attribute("","dy",Integer.toString(lineHeight));
						}
						s.text(line);
						s.endTag("","tspan");
						i++;
					}
				} else {
					s.text(text);
				}
			} finally {
				s.endTag("","text");
			}
		}
	}


	@Override
	public void draw(Canvas canvas, boolean ignoreVisibility,boolean labelOnly) {
		if (this.matrix!=null) {
			canvas.save();
			canvas.concat(this.matrix);
		}
		drawLines(text,posX,posY,canvas);
		if (this.matrix!=null) {
			canvas.restore();
		}
	}


	/**
	 * y is the baseline of the first line. For example, a text height of 20 gives a line height of
	 * 24, so lines are drawn at y, y+24 and y+48.
	 */
	void drawLines(String text,float x,float y,Canvas canvas) {
		int lineHeight = getLineHeight(text);
		int i=0;
		for (int l=0;l<lines.length;l++) {
			canvas.drawText(lines[l],x,y+i,strokePaint);
			i+=lineHeight;
		}
	}

	/**
	 * The bounds height of the given string times 1.2, truncated to an integer. It returns 0 when
	 * the string or the paint is null.
	 */
	public int getLineHeight(String line) {
		if (line!=null && strokePaint!=null) {
		strokePaint.getTextBounds(line, 0, line.length(), textBounds);
		return (int)(textBounds.height() *LINEHEIGHTFACTOR);
		} else return 0;
	}

	@Override
	public RectF getBounds() {
		return measure();
	}

	@Override
	public RectF measure() {
		Rect r = new Rect();
		for (String line:lines) {
			strokePaint.getTextBounds(line, 0, line.length(), textBounds);
			r.union(textBounds);
		}
		int lineHeight = (int) (textBounds.height() * LINEHEIGHTFACTOR);
		int h = r.bottom;
		h = h + (lineHeight*(lines.length-1));
		r.bottom = h;
		r.left += posX - 2.5f;
		r.right += posX + 2.5f;
		r.top += posY -2.5f;
		r.bottom += posY + 5.5f;
		RectF b = new RectF(r);
		if (matrix!=null) {
			this.matrix.mapRect(b);
		}
		return b;
	}
}
