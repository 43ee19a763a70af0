package com.pdfjet;

/**
 * Small replacement for the PDF library's point, written from its callers.
 */
public class Point {

	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
