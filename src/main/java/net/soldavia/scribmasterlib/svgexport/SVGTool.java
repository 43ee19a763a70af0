/*
 * Writes pages to an SVG file with an XmlSerializer. It writes a root element (the scribmaster tag
 * for a native save, plain svg for export), namespace declarations, size, and a namedview with the
 * page colour. A metadata block is written only for native saves, and a blur filter only for
 * export. Then, for each page, a defs block of its references is written, followed by a page group
 * holding optional page decoration and the chosen layers. storeAsSVG is synchronized on the class
 * and sets the shared static DecimalFormat that getMatrixString uses.
 */
package net.soldavia.scribmasterlib.svgexport;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.Page;
import net.soldavia.scribmasterlib.page.PageDecoration;
import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;
import net.soldavia.scribmasterlib.svglib.tree.XRef;

import org.xmlpull.v1.XmlSerializer;

public class SVGTool {

	public static final String TAG = "SVGTool";

	/**
	 * US symbols keep the decimal separator a dot in any device locale, and the pattern drops
	 * trailing zeros: 1.50 gives "1.5" and 2.0 gives "2".
	 */
	protected static final DecimalFormat df = new DecimalFormat(
			"0.######", new DecimalFormatSymbols(Locale.US));

	/**
	 * A new instance on each call avoids sharing SimpleDateFormat, which is not thread-safe.
	 */
	public static SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}

	public synchronized static File storeAsSVG(Context context,
			Collection<Page> pages, String fileName, PageParameter params,
			boolean embedImages, boolean forExport, Paint pageDecoPaint) {
		df.setMaximumFractionDigits(6);
		XmlSerializer serializer = Xml.newSerializer();

		FileOutputStream os = null;
		try {
			SimpleDateFormat dateFormat = getDateFormat();
			File file = new File(fileName);
			os = new FileOutputStream(file);

			serializer.setOutput(os, "UTF-8");
			serializer.startDocument("UTF-8", false);
			String rootTag;
			if (!forExport) {
				rootTag = "scribmaster:smvg";
			} else {
				rootTag = "svg";
			}
			serializer.startTag("", rootTag);
			serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
			serializer.attribute("", "xmlns:scribmaster",
					"http://sketchapp.example/namespace");
			serializer.attribute("", "xmlns:sodipodi",
					"http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd");
			serializer.attribute("", "xmlns:inkscape",
					"http://www.inkscape.org/namespaces/inkscape");
			serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
			serializer.attribute("", "version", "1.1");

			// The SVG size is the screen size in pixels, not the page size.
			int widthPix = params.getScreenWidth();
			int heightPix = params.getScreenHeight();
			serializer.attribute("", "width", String.valueOf(widthPix));
			serializer.attribute("", "height", String.valueOf(heightPix));

			serializer.startTag("", "sodipodi:namedview");
			int pageColor = params.getBackgroundColor();
			// A transparent background leaves out pagecolor altogether.
			if (pageColor != Color.TRANSPARENT) {
				serializer.attribute("", "pagecolor", getHexColor(pageColor));
			}
			serializer.attribute("", "id", "ScribMaster");
			serializer.endTag("", "sodipodi:namedview");

			if (!forExport) {
				serializer.startTag("", "scribmaster:meta");
				// The page-type attributes are written only when a page type is set.
				if (params.getPageType() != null) {
					String pageType = params.getPageType().toString();
					String pageSize = params.getPageSize().toString();
					String orientation = params.getOrientation().toString();
					serializer.attribute("", "scribmaster:pagetype", pageType);
					serializer.attribute("", "scribmaster:pagesize", pageSize);
					serializer.attribute("", "scribmaster:orientation",
							orientation);
					serializer.attribute("", "scribmaster:pagewidth",
							Float.toString(params.getWidth()));
					serializer.attribute("", "scribmaster:pageheight",
							Float.toString(params.getHeight()));
					if (params.getRefDocument() != null) {
						serializer.attribute("",
								"scribmaster:refDocument",
								params.getRefDocument());
					}
					if (params.getName() != null) {
						serializer.attribute("", "scribmaster:name",
								params.getName());
					}
					serializer.attribute("", "scribmaster:startpage",
							Integer.toString(params.getStartPage()));
				}
				if (params.getChangeDate() != null) {
					serializer.attribute("", "scribmaster:changedate",
							dateFormat.format(params.getChangeDate()));
				}
				if (params.getCreationDate() != null) {
					serializer.attribute("", "scribmaster:creationdate",
							dateFormat.format(params.getCreationDate()));
				}
				// Each entry of the value map becomes its own child element with a key and a
				// value.
				for (String key : params.getValueMap().keySet()) {
					serializer.startTag("", "scribmaster:value");
					serializer.attribute("", "scribmaster:key", key);
					serializer.attribute("", "scribmaster:val",
							params.getValue(key));
					serializer.endTag("", "scribmaster:value");
				}
				serializer.endTag("", "scribmaster:meta");
			}
			// Defines a Gaussian blur filter with id "blur" and standard deviation 5.
			if (forExport) {
				serializer.startTag("", "filter");
				serializer.attribute("", "id", "blur");
				serializer.startTag("", "feGaussianBlur");
				serializer.attribute("", "stdDeviation", Float.toString(5));
				serializer.endTag("", "feGaussianBlur");
				serializer.endTag("", "filter");
			}
			// Pages and later layers are copied into CopyOnWriteArrayList snapshots, and the loops
			// walk those copies.
			List<Page> safePages = new CopyOnWriteArrayList<Page>(pages);
			RectF pageBounds = new RectF();
			for (Page page : pages) {
				pageBounds.union(page.getBounds());
			}
			// A negative inset grows the union by 10 on each side: (0,0,100,200) becomes
			// (-10,-10,110,210). This area is passed to the page decoration.
			pageBounds.inset(-10, -10);
			for (Page page : safePages) {
				// Checked once per page; Thread.interrupted also clears the flag. The IOException
				// is then wrapped in the RuntimeException below.
				if (Thread.interrupted()) {
					throw new IOException("Thread interrupted.");
				}
				List<Layer> layers = new CopyOnWriteArrayList<Layer>(
						page.getLayers());
				SVGGroup rootGroup = new SVGGroup();
				rootGroup.setGroupType(SVGGroup.GroupType.PAGE);
				rootGroup.setMatrix(page.getMatrix());

				if (params.isExportPageDeco()
						&& params.getPageType() != PageParameter.PageType.NONE) {
					// Only the colour and stroke width of pageDecoPaint are copied into the
					// SMPaint.
					SMPaint decoPaint = new SMPaint();
					decoPaint.setColor(pageDecoPaint.getColor());
					decoPaint.setStrokeWidth(pageDecoPaint.getStrokeWidth());
					SVGGroup decoNode = new PageDecoration(params)
							.createDecoContainer(decoPaint, pageBounds);
					decoNode.setGroupType(SVGGroup.GroupType.LAYER);
					rootGroup.add(decoNode);
				}

				for (Layer layer : layers) {
					SVGGroup drawable = layer.getDrawableObjects();
					// Export skips hidden layers; a native save skips layers whose storeLayer() is
					// false.
					if ((forExport && !layer.isVisible())
							|| (!layer.storeLayer() && !forExport))
						continue;
					drawable.setGroupType(SVGGroup.GroupType.LAYER);

					drawable.prepareForSerialization(context, fileName,
							embedImages);

					rootGroup.add(drawable);

				}
				// Defs come before the page group that refers to them.
				serializer.startTag("", "defs");

				// serialize images and defs:
				for (XRef xRef : rootGroup.findXRefs()) {
					xRef.serializeSVG(serializer, forExport);
				}

				serializer.endTag("", "defs");
				rootGroup.serializeSVG(serializer, forExport);
			}

			serializer.endTag("", rootTag);
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			// Every failure, including an interrupt, reaches the caller as an unchecked exception;
			// the stream is still closed in finally.
			throw new RuntimeException(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Reached only on success; it returns a new File for the same path.
		return new File(fileName);

	}

	/**
	 * Writes SVG's matrix(a,b,c,d,e,f) in the order scaleX, skewY, skewX, scaleY, transX, transY,
	 * and drops the perspective row. A translation by (5,3) gives "matrix(1,0,0,1,5,3)".
	 */
	public static String getMatrixString(Matrix matrix) {
		StringBuffer transformBuffer = new StringBuffer();
		float[] matrixData = new float[9];
		matrix.getValues(matrixData);
		transformBuffer.append("matrix(")
				.append(df.format(matrixData[Matrix.MSCALE_X]))
				.append(",")
				.append(df.format(matrixData[Matrix.MSKEW_Y]))
				.append(",")
				.append(df.format(matrixData[Matrix.MSKEW_X]))
				.append(",")
				.append(df.format(matrixData[Matrix.MSCALE_Y]))
				.append(",")
				.append(df.format(matrixData[Matrix.MTRANS_X]))
				.append(",")
				.append(df.format(matrixData[Matrix.MTRANS_Y]))
				.append(")");
		return transformBuffer.toString();
	}

	public static String getHexColor(int color) {
		// The alpha byte is masked off: 0x80FF0000 gives "#FF0000".
		return String.format("#%06X", (0xFFFFFF & color));
	}
}
