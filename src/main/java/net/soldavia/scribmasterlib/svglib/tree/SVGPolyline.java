/*
 * SVGPath subclass that adds only a constructor taking an id.
 */
package net.soldavia.scribmasterlib.svglib.tree;

public class SVGPolyline extends SVGPath {

	public SVGPolyline(String id) {
		super(id);
	}

}
