/*
 * Keeps every object in memory and writes the whole file only when it is closed. In this stub,
 * read, getPageObjects and addObjects always throw, unlike PDFjet's PDF, which parses an existing
 * PDF into numbered objects that can be reused.
 */
package com.pdfjet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Small replacement for the PDF library, written from its callers (PdfExporter, TextFrame,
 * Title): collects pages, fonts, images and graphics states and writes them as one PDF 1.4 file
 * when closed. Reading an input PDF is not part of it.
 */
public class PDF {

	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	protected OutputStream out;
	/** Object bodies; object number n is at n - 1. 1 is the catalog, 2 the page tree. */
	protected List<byte[]> objects = new ArrayList<byte[]>();
	protected List<Page> pages = new ArrayList<Page>();
	protected Map<CoreFont, Integer> fonts = new LinkedHashMap<CoreFont, Integer>();
	protected Map<String, Integer> images = new LinkedHashMap<String, Integer>();
	protected List<GraphicsState> states = new ArrayList<GraphicsState>();

	public PDF(OutputStream out) {
		this.out = out;
		objects.add(null);
		objects.add(null);
	}

	public Map<Integer, PDFobj> read(InputStream in) throws IOException {
		throw new IOException("reading a PDF is not supported");
	}

	public List<PDFobj> getPageObjects(Map<Integer, PDFobj> objects) {
		throw new UnsupportedOperationException("reading a PDF is not supported");
	}

	public void addObjects(Map<Integer, PDFobj> objects) {
		throw new UnsupportedOperationException("reading a PDF is not supported");
	}

	public List<GraphicsState> getStates() {
		return states;
	}

	int addObject(String body) {
		objects.add(body.getBytes(LATIN1));
		return objects.size();
	}

	int addStream(String dictionary, byte[] data, boolean compress) throws IOException {
		if (compress) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
			deflater.write(data);
			deflater.close();
			data = packed.toByteArray();
			dictionary += " /Filter /FlateDecode";
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("<< " + dictionary + " /Length " + data.length + " >>\nstream\n").getBytes(LATIN1));
		body.write(data);
		body.write("\nendstream".getBytes(LATIN1));
		objects.add(body.toByteArray());
		return objects.size();
	}

	String fontName(CoreFont font) {
		if (!fonts.containsKey(font)) {
			fonts.put(font, addObject("<< /Type /Font /Subtype /Type1 /BaseFont /" + font.baseFont
					+ " /Encoding /WinAnsiEncoding >>"));
		}
		return "/F" + fonts.get(font);
	}

	String imageName(int object) {
		images.put("/Im" + object, object);
		return "/Im" + object;
	}

	/** Equal states share one name. */
	String stateName(GraphicsState state) {
		for (int i = 0; i < states.size(); i++) {
			if (states.get(i).get_CA() == state.get_CA() && states.get(i).get_ca() == state.get_ca()) {
				return "/GS" + (i + 1);
			}
		}
		states.add(state);
		return "/GS" + states.size();
	}

	/**
	 * Writes the file and closes the stream. All pages share one resource dictionary.
	 */
	public void close() throws IOException {
		StringBuilder resources = new StringBuilder("<< /ProcSet [/PDF /Text /ImageB /ImageC] /Font <<");
		for (Integer font : fonts.values()) {
			resources.append(" /F").append(font).append(' ').append(font).append(" 0 R");
		}
		resources.append(" >> /XObject <<");
		for (Map.Entry<String, Integer> image : images.entrySet()) {
			resources.append(' ').append(image.getKey()).append(' ').append(image.getValue()).append(" 0 R");
		}
		resources.append(" >> /ExtGState <<");
		for (int i = 0; i < states.size(); i++) {
			int state = addObject("<< /Type /ExtGState /CA " + Page.num(states.get(i).get_CA()) + " /ca "
					+ Page.num(states.get(i).get_ca()) + " >>");
			resources.append(" /GS").append(i + 1).append(' ').append(state).append(" 0 R");
		}
		int resourceObject = addObject(resources.append(" >> >>").toString());
		StringBuilder kids = new StringBuilder();
		for (Page page : pages) {
			int content = addStream("", page.getContent(), true);
			int pageObject = addObject("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + Page.num(page.width) + " "
					+ Page.num(page.height) + "] /Resources " + resourceObject + " 0 R /Contents " + content + " 0 R >>");
			kids.append(pageObject).append(" 0 R ");
		}
		objects.set(0, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(LATIN1));
		objects.set(1, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>").getBytes(LATIN1));

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(LATIN1));
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", file.size()));
			file.write(((i + 1) + " 0 obj\n").getBytes(LATIN1));
			file.write(objects.get(i));
			file.write("\nendobj\n".getBytes(LATIN1));
		}
		int start = file.size();
		file.write((xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start
				+ "\n%%EOF\n").getBytes(LATIN1));
		out.write(file.toByteArray());
		out.close();
	}
}
