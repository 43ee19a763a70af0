/*
 * SVGPath subclass that adds only a constructor taking an id.
 */
package net.soldavia.scribmasterlib.svglib.tree;

public class SVGPolygon extends SVGPath {

	public SVGPolygon(String id) {
		super(id);
	}
}
