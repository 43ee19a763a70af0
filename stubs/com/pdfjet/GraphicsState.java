package com.pdfjet;

/**
 * Small replacement for the PDF library's graphics state, written from its callers: stroke (CA)
 * and fill (ca) alpha, 1 unless set.
 */
public class GraphicsState {

	private float CA = 1;
	private float ca = 1;

	public void set_CA(float alpha) {
		CA = alpha;
	}

	public void set_ca(float alpha) {
		ca = alpha;
	}

	public float get_CA() {
		return CA;
	}

	public float get_ca() {
		return ca;
	}
}
