package com.pdfjet;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Small replacement for the PDF library's page, written from its callers: a content stream in
 * which coordinates run from the top left corner downward, as the callers give them.
 */
public class Page {

	/** Bezier handle length of a quarter ellipse. */
	static final float KAPPA = 0.5522848f;

	protected PDF pdf;
	protected float width;
	protected float height;
	protected ByteArrayOutputStream content = new ByteArrayOutputStream();

	public Page(PDF pdf, float[] pageSize) {
		this.pdf = pdf;
		this.width = pageSize[0];
		this.height = pageSize[1];
		pdf.pages.add(this);
		append("1 0 0 -1 0 " + num(height) + " cm\n");
	}

	/**
	 * Content for a page of an input PDF; it is not one of this PDF's pages.
	 */
	public Page(PDF pdf, Map<Integer, PDFobj> objects, PDFobj page) {
		this.pdf = pdf;
	}

	public byte[] getContent() {
		return content.toByteArray();
	}

	public void setPenColor(int color) {
		append(rgb(color) + " RG\n");
	}

	public void setBrushColor(int color) {
		append(rgb(color) + " rg\n");
	}

	public void setPenWidth(float width) {
		append(num(width) + " w\n");
	}

	/** 0 butt, 1 round, 2 square. */
	public void setLineCapStyle(int style) {
		append(style + " J\n");
	}

	/** 0 miter, 1 round, 2 bevel. */
	public void setLineJoinStyle(int style) {
		append(style + " j\n");
	}

	public void setGraphicsState(GraphicsState state, PDF pdf) {
		append(pdf.stateName(state) + " gs\n");
	}

	public void save() {
		append("q\n");
	}

	public void restore() {
		append("Q\n");
	}

	/**
	 * Takes the nine values of an Android matrix (row by row) as the new user space.
	 */
	public void transform(float[] m) {
		append(num(m[0]) + " " + num(m[3]) + " " + num(m[1]) + " " + num(m[4]) + " " + num(m[2]) + " " + num(m[5])
				+ " cm\n");
	}

	public void moveTo(float x, float y) {
		append(num(x) + " " + num(y) + " m\n");
	}

	public void lineTo(float x, float y) {
		append(num(x) + " " + num(y) + " l\n");
	}

	public void bezierCurveTo(Point p1, Point p2, Point p3) {
		append(num(p1.x) + " " + num(p1.y) + " " + num(p2.x) + " " + num(p2.y) + " " + num(p3.x) + " " + num(p3.y)
				+ " c\n");
	}

	/** Closes and strokes the path. */
	public void closePath() {
		append("s\n");
	}

	public void strokePath() {
		append("S\n");
	}

	public void fillPath() {
		append("f\n");
	}

	public void drawEllipse(float x, float y, float r1, float r2) {
		ellipse(x, y, r1, r2);
		append("S\n");
	}

	public void fillEllipse(float x, float y, float r1, float r2) {
		ellipse(x, y, r1, r2);
		append("f\n");
	}

	protected void ellipse(float x, float y, float r1, float r2) {
		float k1 = r1 * KAPPA, k2 = r2 * KAPPA;
		moveTo(x + r1, y);
		bezierCurveTo(new Point(x + r1, y + k2), new Point(x + k1, y + r2), new Point(x, y + r2));
		bezierCurveTo(new Point(x - k1, y + r2), new Point(x - r1, y + k2), new Point(x - r1, y));
		bezierCurveTo(new Point(x - r1, y - k2), new Point(x - k1, y - r2), new Point(x, y - r2));
		bezierCurveTo(new Point(x + k1, y - r2), new Point(x + r1, y - k2), new Point(x + r1, y));
		append("h\n");
	}

	void append(String operators) {
		byte[] bytes = operators.getBytes(PDF.LATIN1);
		content.write(bytes, 0, bytes.length);
	}

	/** An Android colour's red, green and blue; alpha goes to a graphics state. */
	static String rgb(int color) {
		return num(((color >> 16) & 0xFF) / 255f) + " " + num(((color >> 8) & 0xFF) / 255f) + " "
				+ num((color & 0xFF) / 255f);
	}

	/** Up to five decimals, no exponent: 0.5 gives "0.5", 2 gives "2". */
	static String num(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "0";
		}
		long n = Math.round(value * 100000);
		String sign = n < 0 ? "-" : "";
		n = Math.abs(n);
		String fraction = Long.toString(100000 + n % 100000).substring(1).replaceAll("0+$", "");
		return sign + n / 100000 + (fraction.length() > 0 ? "." + fraction : "");
	}
}
