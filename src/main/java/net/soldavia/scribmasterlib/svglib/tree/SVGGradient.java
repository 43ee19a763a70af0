/*
 * Writes a Gradient as an SVG linearGradient or radialGradient with one stop element per colour.
 * Gradient coordinates are given in user space.
 */
package net.soldavia.scribmasterlib.svglib.tree;

import android.graphics.Color;

import java.io.IOException;

import net.soldavia.scribmasterlib.primitives.Gradient;
import net.soldavia.scribmasterlib.svgexport.SVGTool;

import org.xmlpull.v1.XmlSerializer;

public class SVGGradient extends XRef {

	public SVGGradient(String id, Gradient gradient) {
		super(id);
		this.gradient=gradient;
	}

	protected Gradient gradient;

	
	@Override
	public void serializeSVG(XmlSerializer serializer, boolean forExport)
			throws IOException {
		// isLinear chooses both the tag and which coordinate attributes follow.
		String tagName=gradient.isLinear?"linearGradient":"radialGradient";
		serializer.startTag("", tagName);
		// The gradient's own id is written, not this node's id.
		serializer.attribute("", "id", gradient.id);
		if (gradient.matrix!=null) {
			serializer.attribute("", "gradientTransform", SVGTool.getMatrixString(gradient.matrix));
		}
		if (gradient.isLinear) {
			serializer.attribute("", "x1", String.valueOf(gradient.x1));
			serializer.attribute("", "x2", String.valueOf(gradient.x2));
			serializer.attribute("", "y1", String.valueOf(gradient.y1));
			serializer.attribute("", "y2", String.valueOf(gradient.y2));
		} else {
			serializer.attribute("", "cx", String.valueOf(gradient.x));
			serializer.attribute("", "cy", String.valueOf(gradient.y));
			serializer.attribute("", "r", String.valueOf(gradient.radius));
		}
		// Coordinates are read in the referencing shape's user space, not as fractions of its
		// bounding box.
		serializer.attribute("", "gradientUnits", "userSpaceOnUse");
		int i=0;
		for (Integer color : gradient.colors) {
			// positions is indexed in step with colors, so it must hold at least as many entries.
			float pos=gradient.positions.get(i);
			serializer.startTag("", "stop");
			serializer.attribute("", "offset", String.valueOf(pos));
			// Alpha 0–255 is scaled to 0–1: 255 gives 1.0.
			serializer.attribute("", "style", "stop-color:"+SVGTool.getHexColor(color)+";stop-opacity:"+ Float.valueOf((Color.alpha(color))/255f));
			serializer.endTag("", "stop");
			i++;	
		}
		serializer.endTag("", tagName);
	}

}
