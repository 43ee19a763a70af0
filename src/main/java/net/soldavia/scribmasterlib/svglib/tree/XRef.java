package net.soldavia.scribmasterlib.svglib.tree;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * These elements reference other svg elements in the tree.
 */

public abstract class XRef {

	/**
	 * The id of the referenced element, as given at construction.
	 */
	String elementId;

	public XRef(String elementId) {
		super();
		this.elementId = elementId;
	}

	public abstract void serializeSVG(XmlSerializer s,boolean export) throws IOException;

}
