package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the PDF library's paragraph, written from its callers: the text lines
 * TextFrame lays out one after another.
 */
public class Paragraph {

	public List<TextLine> list = new ArrayList<TextLine>();

	public Paragraph() {
	}

	public Paragraph(TextLine line) {
		list.add(line);
	}

	public Paragraph add(TextLine line) {
		list.add(line);
		return this;
	}
}
