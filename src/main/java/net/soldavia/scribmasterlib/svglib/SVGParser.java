package net.soldavia.scribmasterlib.svglib;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import net.soldavia.scribmasterlib.svglib.tree.SVG;
import net.soldavia.scribmasterlib.ImageCache;

/**
 * Reads SVG documents into the svglib tree.
 */
public class SVGParser {

	public static SVG getSVGFromInputStream(InputStream in, ImageCache cache) throws IOException {
		throw new IOException("SVG parsing not available yet");
	}

	public static SVG getSVGFromResource(Resources resources, int resId, ImageCache cache) throws IOException {
		return getSVGFromInputStream(resources.openRawResource(resId), cache);
	}
}
