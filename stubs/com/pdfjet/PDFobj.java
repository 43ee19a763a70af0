package com.pdfjet;

import java.util.List;
import java.util.Map;

/**
 * Small replacement for the PDF library's object of an input PDF, written from its callers. This
 * replacement reads no input PDF (PDF.read refuses), so none of these is ever made.
 */
public class PDFobj {

	public void addPrefixContent(byte[] content, Map<Integer, PDFobj> objects) {
		throw new UnsupportedOperationException("reading a PDF is not supported");
	}

	public void addContent(byte[] content, Map<Integer, PDFobj> objects) {
		throw new UnsupportedOperationException("reading a PDF is not supported");
	}

	public void addAlphaGroups(List<GraphicsState> states, Map<Integer, PDFobj> objects) {
		throw new UnsupportedOperationException("reading a PDF is not supported");
	}
}
