/*
 * Pull-parses an SVG stream in one pass into an SVG tree. parse passes each tag to startElement or
 * endElement, which keep a group stack, a style stack and an open-tag stack in step, so each end
 * tag undoes what its start tag pushed. An element that draws nothing sets skip, which swallows
 * its whole subtree without touching those stacks. Gradient fills are only recorded during the
 * pass and are resolved after the last tag. Static helpers read colours, lengths, transforms and
 * path data, sharing PathReader as number reader.
 */
package net.soldavia.scribmasterlib.svglib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.soldavia.scribmasterlib.ImageCache;
import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.primitives.Gradient;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svgexport.SVGTool;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVG;
import net.soldavia.scribmasterlib.svglib.tree.SVGCircle;
import net.soldavia.scribmasterlib.svglib.tree.SVGEllipse;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGPolygon;
import net.soldavia.scribmasterlib.svglib.tree.SVGPolyline;
import net.soldavia.scribmasterlib.svglib.tree.SVGRect;
import net.soldavia.scribmasterlib.svglib.tree.SVGText;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Reads SVG documents into the svglib tree: the files SVGTool writes (scribmaster:smvg root,
 * scribmaster:meta page parameters, page and layer groups, pen styles and pressures) and plain
 * SVG. Elements that draw nothing the tree can hold (filters, clip paths, symbols, ...) are
 * skipped with their content.
 */
public class SVGParser {

	/** Style properties that children take over from their parent element. */
	protected static final List<String> INHERITED = Arrays.asList("fill", "fill-opacity", "fill-rule", "stroke",
			"stroke-width", "stroke-opacity", "stroke-linecap", "stroke-linejoin", "stroke-dasharray", "font-size");
	/** Style properties that hold for the element itself only. */
	protected static final List<String> OWN = Arrays.asList("opacity", "stop-color", "stop-opacity", "display");
	/**
	 * Group 1 is the function name and group 2 its argument text: "translate(10,5) rotate(30)"
	 * gives two matches, (translate, "10,5") and (rotate, "30").
	 */
	protected static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

	protected ImageCache cache;
	protected SVG svg;
	/**
	 * Open groups, innermost on top; new nodes are added to the top one, and the root SVG sits at
	 * the bottom.
	 */
	protected LinkedList<SVGGroup> groups = new LinkedList<SVGGroup>();
	/**
	 * Computed style of each open element that was not skipped; the top is the parent style that
	 * readStyle inherits from.
	 */
	protected LinkedList<Map<String, String>> styles = new LinkedList<Map<String, String>>();
	/**
	 * Local tag name of each open element, pushed together with its style so that endElement knows
	 * what to undo.
	 */
	protected LinkedList<String> openTags = new LinkedList<String>();
	/**
	 * 0 while reading normally. It is set to 1 at the start tag of an ignored element and raised
	 * and lowered by nested tags. Its own end tag brings it back to 0 without endElement running,
	 * which matches nothing having been pushed for it.
	 */
	protected int skip = 0;
	/**
	 * Nesting depth of defs; while above 0, only gradients and their stops are read.
	 */
	protected int defsDepth = 0;
	protected PageParameter pageParameter;
	protected Integer pageColor;
	/**
	 * Raw root width and height, used as screen size only when they are plain integers.
	 */
	protected String rootWidth, rootHeight;
	/**
	 * Gradient whose stops are being read; null outside a gradient element, so stray stops are not
	 * collected.
	 */
	protected Gradient gradient;
	protected Map<String, Gradient> gradients = new HashMap<String, Gradient>();
	/**
	 * Maps a gradient id to the id its href names; an entry is removed once resolveGradient has
	 * merged it.
	 */
	protected Map<String, String> gradientRefs = new HashMap<String, String>();
	protected Map<String, String> gradientUnits = new HashMap<String, String>();
	/**
	 * Node, paint and gradient id of each url() fill, applied once the whole document is read.
	 */
	protected List<Object[]> gradientFills = new ArrayList<Object[]>();
	protected int boxGradients = 0;
	protected SVGText text;
	protected float textX, textY;
	/**
	 * textBuffer is directText outside tspans and a fresh builder inside one. It is null outside
	 * text elements, which drops all other character data.
	 */
	protected StringBuilder textBuffer, directText;
	protected List<String> textLines;

	/**
	 * One parser holds the state of one document; the static factory makes a new one per stream.
	 */
	protected SVGParser(ImageCache cache) {
		this.cache = cache;
	}

	/**
	 * A stream that is no well-formed SVG, or holds values that cannot be read, gives an
	 * IOException. The stream is closed in every case.
	 */
	public static SVG getSVGFromInputStream(InputStream in, ImageCache cache) throws IOException {
		try {
			XmlPullParser xpp = Xml.newPullParser();
			// Prefixed names are matched as written (scribmaster:pressure, xlink:href).
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(in, null);
			return new SVGParser(cache).parse(xpp);
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		} catch (RuntimeException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	public static SVG getSVGFromResource(Resources resources, int resId, ImageCache cache) throws IOException {
		return getSVGFromInputStream(resources.openRawResource(resId), cache);
	}

	protected SVG parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Starts from the current event, so a parser still at START_DOCUMENT works.
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.START_TAG) {
				if (skip > 0) {
					// Inside an ignored subtree, nested tags only move the count; startElement and
					// endElement are not called.
					skip++;
				} else {
					startElement(xpp);
				}
			} else if (event == XmlPullParser.END_TAG) {
				if (skip > 0) {
					skip--;
				} else {
					endElement();
				}
			} else if (event == XmlPullParser.TEXT && skip == 0 && textBuffer != null) {
				textBuffer.append(xpp.getText());
			}
		}
		// An empty document, or one whose elements were all dropped, never set svg.
		if (svg == null) {
			throw new IOException("no svg element");
		}
		// Done after the last tag, so a fill may name a gradient defined later in the file, or one
		// that refers to a later one.
		for (Object[] fill : gradientFills) {
			applyGradient((Node) fill[0], (SMPaint) fill[1], (String) fill[2]);
		}
		if (pageColor != null) {
			svg.setBackgroundColor(pageColor);
		}
		if (pageParameter != null) {
			if (pageColor != null) {
				pageParameter.setBackgroundColor(pageColor);
			}
			try {
				// parseInt throws NumberFormatException for null or "800px", so a missing size or
				// one with units is left unset; a plain width with a unit-bearing height still
				// sets the width.
				pageParameter.setScreenWidth(Integer.parseInt(rootWidth));
				pageParameter.setScreenHeight(Integer.parseInt(rootHeight));
			} catch (NumberFormatException e) {
				// sizes with units are no screen sizes
			}
		}
		// Set even when null, so a plain SVG carries no page parameter.
		svg.setPageParameter(pageParameter);
		return svg;
	}

	protected void startElement(XmlPullParser xpp) throws IOException {
		String name = xpp.getName();
		// "svg:g" gives "g"; a name without a colon stays whole because indexOf gives -1.
		String tag = name.substring(name.indexOf(':') + 1);
		// The style comes first so display:none can drop the element before anything is built.
		Map<String, String> style = readStyle(xpp, styles.peek());
		if ("none".equals(style.get("display"))) {
			// Returning before the pushes at the end leaves the stacks untouched; the skip counter
			// takes care of the end tag.
			skip = 1;
			return;
		}
		if (svg == null) {
			// The first element must be the root; anything else means the stream is not SVG.
			if (!tag.equals("svg") && !tag.equals("smvg")) {
				throw new IOException("not an svg file: " + name);
			}
			svg = new SVG();
			rootWidth = attr(xpp, "width");
			rootHeight = attr(xpp, "height");
			// The root becomes the bottom group. Its tag is still pushed at the end, so for "svg"
			// endElement pops it again.
			groups.push(svg);
		} else if (name.equals("scribmaster:meta")) {
			readMeta(xpp);
		} else if (name.equals("scribmaster:value")) {
			// Values read before any scribmaster:meta element are dropped.
			if (pageParameter != null) {
				pageParameter.putValue(attr(xpp, "scribmaster:key"), attr(xpp, "scribmaster:val"));
			}
		} else if (name.equals("sodipodi:namedview")) {
			if (attr(xpp, "pagecolor") != null) {
				pageColor = parseColor(attr(xpp, "pagecolor"));
			}
		} else if (tag.equals("linearGradient") || tag.equals("radialGradient")) {
			readGradient(xpp, tag.equals("linearGradient"));
		} else if (tag.equals("stop") && gradient != null) {
			Integer color = parseColor(style.get("stop-color"));
			// A stop-color of "#ff0000" with stop-opacity 0.5 gives alpha round(127.5) = 128, so
			// 0x80FF0000 is stored; any alpha of the colour itself is masked off.
			int alpha = Math.round(255 * number(style.get("stop-opacity"), 1));
			// "50%" and "0.5" both give 0.5; a missing offset is 0.
			gradient.positions.add(number(attr(xpp, "offset"), 0));
			gradient.colors.add(((color != null ? color : Color.BLACK) & 0xFFFFFF) | (alpha << 24));
		} else if (tag.equals("defs")) {
			// defs is pushed like any element, so its end tag lowers the depth again.
			defsDepth++;
		} else if (defsDepth > 0) {
			// Inside defs, everything else is ignored with its content, including a gradient
			// nested in such an element.
			skip = 1;
			return;
		} else if (tag.equals("g") || tag.equals("svg") || tag.equals("a") || tag.equals("switch")) {
			// Nested svg, a and switch elements become plain groups; every child of a switch is
			// kept.
			SVGGroup group = attr(xpp, "id") != null ? new SVGGroup(attr(xpp, "id")) : new SVGGroup();
			String mode = attr(xpp, "scribmaster:groupmode");
			if ("layer".equals(mode)) {
				group.setGroupType(SVGGroup.GroupType.LAYER);
			} else if ("page".equals(mode)) {
				group.setGroupType(SVGGroup.GroupType.PAGE);
			}
			// SVGGroup writes its background as a fill attribute.
			Integer background = parseColor(attr(xpp, "fill"));
			if (background != null) {
				group.setBackgroundColor(background);
			}
			// An opacity of "0.5" gives group alpha 128 and a missing one gives 255; opacity is
			// not inherited by readStyle.
			group.setAlpha(Math.round(255 * number(style.get("opacity"), 1)));
			Matrix matrix = parseTransform(attr(xpp, "transform"));
			if (tag.equals("svg")) {
				// preTranslate applies x and y in the element's own coordinates, inside its
				// transform: with scale(2), x=10 moves the content by 20.
				matrix.preTranslate(number(attr(xpp, "x"), 0), number(attr(xpp, "y"), 0));
			}
			group.setMatrix(matrix);
			groups.peek().addChild(group);
			// Added to its parent, the group then receives everything up to its end tag.
			groups.push(group);
		} else if (tag.equals("text")) {
			text = new SVGText();
			if (attr(xpp, "id") != null) {
				text.setId(attr(xpp, "id"));
			}
			text.setMatrix(parseTransform(attr(xpp, "transform")));
			// NaN marks a position that was not given, so the first tspan can still supply it.
			textX = number(attr(xpp, "x"), Float.NaN);
			textY = number(attr(xpp, "y"), Float.NaN);
			textLines = new ArrayList<String>();
			directText = new StringBuilder();
			textBuffer = directText;
			SMPaint paint = new SMPaint();
			paint.setAntiAlias(true);
			Integer color = parseColor(style.get("fill"));
			// opacity 0.5 and fill-opacity 0.5 give alpha round(63.75) = 64; a missing fill is
			// black.
			int alpha = Math.round(255 * number(style.get("opacity"), 1) * number(style.get("fill-opacity"), 1));
			paint.setColor(((color != null ? color : Color.BLACK) & 0xFFFFFF) | (alpha << 24));
			text.setStrokePaint(paint);
			// Position 0,0 for now; the real position and text are set at the end tag, once all
			// content is known.
			text.initText(0, 0, paint, number(style.get("font-size"), 12));
		} else if (tag.equals("tspan") && text != null) {
			// The first line may take its position from its tspan.
			if (textLines.isEmpty() && Float.isNaN(textX)) {
				textX = number(attr(xpp, "x"), Float.NaN);
			}
			// Later tspans never move the text; their lines follow the first one.
			if (textLines.isEmpty() && Float.isNaN(textY)) {
				textY = number(attr(xpp, "y"), Float.NaN);
			}
			// Each tspan collects its own line; text between tspans goes on into directText.
			textBuffer = new StringBuilder();
		} else if (tag.equals("image")) {
			SVGImage image = readImage(xpp);
			// An image without href adds no node, but its tags are still pushed, so its end tag
			// balances.
			if (image != null) {
				groups.peek().addChild(image);
			}
		} else {
			Node node = readShape(xpp, tag, style);
			if (node == null) {
				// Unknown elements such as filters or symbols are ignored with their content.
				skip = 1;
				return;
			}
			node.setMatrix(parseTransform(attr(xpp, "transform")));
			groups.peek().addChild(node);
		}
		// Pushed only for elements not skipped, so each push meets exactly one endElement.
		styles.push(style);
		openTags.push(tag);
	}

	protected void endElement() {
		// Because pushes and pops pair up, the popped tag is the one this end tag closes.
		String tag = openTags.pop();
		styles.pop();
		if (tag.equals("g") || tag.equals("svg") || tag.equals("a") || tag.equals("switch")) {
			groups.pop();
		} else if (tag.equals("defs")) {
			defsDepth--;
		} else if (tag.equals("linearGradient") || tag.equals("radialGradient")) {
			// Stops after the gradient's end tag are no longer collected.
			gradient = null;
		} else if (tag.equals("tspan") && text != null) {
			textLines.add(textBuffer.toString());
			textBuffer = directText;
		} else if (tag.equals("text") && text != null) {
			// When tspans exist, their lines joined by newlines form the text and direct data
			// between them is dropped: <text>x<tspan>a</tspan><tspan>b</tspan></text> gives "a"
			// and "b" on two lines. Without tspans, the direct data is used, trimmed.
			String content = textLines.isEmpty() ? directText.toString().trim() : join(textLines);
			// Text with no content is left out of the tree.
			if (content.length() > 0) {
				text.setText(content, Float.isNaN(textX) ? 0 : textX, Float.isNaN(textY) ? 0 : textY,
						text.getStrokePaint(), text.getTextSize());
				groups.peek().addChild(text);
			}
			// Reset, so character data and tspans after this element are ignored.
			text = null;
			textBuffer = null;
		}
	}

	protected void readMeta(XmlPullParser xpp) {
		String size = attr(xpp, "scribmaster:pagesize");
		// A missing page size means an endless page; a later meta element replaces this parameter.
		pageParameter = PageParameter.createPageParameter(size != null ? PageParameter.PageSize.fromName(size)
				: PageParameter.PageSize.ENDLESS);
		// Orientation is set before the sizes, which depend on it.
		if (attr(xpp, "scribmaster:pagetype") != null) {
			pageParameter.setPageType(PageParameter.PageType.fromName(attr(xpp, "scribmaster:pagetype")));
		}
		if (attr(xpp, "scribmaster:orientation") != null) {
			pageParameter.setOrientation(PageParameter.Orientation.fromName(attr(xpp, "scribmaster:orientation")));
		}
		String width = attr(xpp, "scribmaster:pagewidth");
		String height = attr(xpp, "scribmaster:pageheight");
		if (width != null && height != null) {
			// Written as seen in the orientation: a horizontal page stores them swapped.
			if (pageParameter.getOrientation() == PageParameter.Orientation.HORIZONTAL) {
				// A horizontal page with pagewidth 297 and pageheight 210 gives setPageSize(210,
				// 297).
				pageParameter.setPageSize(Float.parseFloat(height), Float.parseFloat(width));
			} else {
				pageParameter.setPageSize(Float.parseFloat(width), Float.parseFloat(height));
			}
		}
		pageParameter.setRefDocument(attr(xpp, "scribmaster:refDocument"));
		pageParameter.setName(attr(xpp, "scribmaster:name"));
		if (attr(xpp, "scribmaster:startpage") != null) {
			// A start page that is not an integer throws NumberFormatException, which the caller
			// reports as IOException.
			pageParameter.setStartPage(Integer.parseInt(attr(xpp, "scribmaster:startpage")));
		}
		if (attr(xpp, "scribmaster:changedate") != null) {
			// parse with a ParsePosition returns null instead of throwing, so an unreadable date
			// is set as null.
			pageParameter.setChangeDate(SVGTool.getDateFormat().parse(attr(xpp, "scribmaster:changedate"), new ParsePosition(0)));
		}
		if (attr(xpp, "scribmaster:creationdate") != null) {
			pageParameter.setCreationDate(SVGTool.getDateFormat().parse(attr(xpp, "scribmaster:creationdate"), new ParsePosition(0)));
		}
	}

	/**
	 * Geometry of a gradient given without gradientUnits is a fraction of the filled shape's
	 * bounds; applyGradient turns it into user space.
	 */
	protected void readGradient(XmlPullParser xpp, boolean linear) {
		// Replacing gradient opens it for the stop elements that follow.
		gradient = new Gradient();
		gradient.id = attr(xpp, "id");
		gradient.isLinear = linear;
		// Defaults are the SVG ones, as fractions of the box: a linear gradient runs from (0,0) to
		// (1,0), left edge to right edge; a radial one is centred at (0.5,0.5) with radius 0.5.
		gradient.x1 = number(attr(xpp, "x1"), 0);
		gradient.y1 = number(attr(xpp, "y1"), 0);
		gradient.x2 = number(attr(xpp, "x2"), 1);
		gradient.y2 = number(attr(xpp, "y2"), 0);
		gradient.x = number(attr(xpp, "cx"), 0.5f);
		gradient.y = number(attr(xpp, "cy"), 0.5f);
		gradient.radius = number(attr(xpp, "r"), 0.5f);
		if (attr(xpp, "gradientTransform") != null) {
			gradient.matrix = parseTransform(attr(xpp, "gradientTransform"));
		}
		// Without an id, a gradient still collects stops, but no fill can find it.
		if (gradient.id != null) {
			gradients.put(gradient.id, gradient);
			if (attr(xpp, "gradientUnits") != null) {
				gradientUnits.put(gradient.id, attr(xpp, "gradientUnits"));
			}
			String href = href(xpp);
			// Only references inside the document ("#id") are followed.
			if (href != null && href.startsWith("#")) {
				gradientRefs.put(gradient.id, href.substring(1));
			}
		}
	}

	/**
	 * A gradient that refers to another takes over its stops, matrix and units where it has
	 * none of its own.
	 */
	protected Gradient resolveGradient(String id, int depth) {
		Gradient g = gradients.get(id);
		// Removing the link means it is merged once, and the merged gradient is stored under id
		// for later calls. This also ends cycles: for a to b to a, the inner lookup of a finds no
		// link left and returns a as read. Depth 16 caps long chains.
		String ref = gradientRefs.remove(id);
		if (g != null && ref != null && depth < 16) {
			Gradient parent = resolveGradient(ref, depth + 1);
			if (parent != null) {
				// Geometry always comes from g; stops and matrix come from the parent only where g
				// has none.
				g = parent.createChild(g);
				gradients.put(id, g);
				// Units pass down only when the referring gradient names none.
				if (!gradientUnits.containsKey(id) && gradientUnits.containsKey(ref)) {
					gradientUnits.put(id, gradientUnits.get(ref));
				}
			}
		}
		return g;
	}

	protected void applyGradient(Node node, SMPaint paint, String id) {
		Gradient g = resolveGradient(id, 0);
		// An unknown id or a gradient without stops keeps the colour setColor gave, which is black
		// because parseColor cannot read url().
		if (g == null || g.colors.isEmpty()) {
			return;
		}
		// Without userSpaceOnUse, the geometry is in fractions of the shape's box.
		if (!"userSpaceOnUse".equals(gradientUnits.get(id))) {
			RectF box = new RectF();
			if (node instanceof SVGPath) {
				((SVGPath) node).getPath().computeBounds(box);
			} else if (node instanceof SVGEllipse) {
				box.set(((SVGEllipse) node).getEllipse());
			} else {
				box.set(node.measure());
			}
			// Maps the unit box onto the shape: gradient matrix first, then scaling by the box
			// size, then a move to its corner. For a box at (10,20) sized 100 by 50, the default
			// end (1,0) lands at (110,20).
			Matrix m = g.matrix != null ? new Matrix(g.matrix) : new Matrix();
			m.postScale(box.width(), box.height());
			m.postTranslate(box.left, box.top);
			// A copy, so the stored gradient keeps its fractions for other shapes that use it.
			g = g.createChild(g);
			g.matrix = m;
			// Each filled shape gets its own copy, written under its own id.
			g.id = id + "-" + (++boxGradients);
		}
		paint.setGradient(g);
		// The first stop colour is the paint's plain colour, and the only colour when there is a
		// single stop.
		paint.setColor(g.colors.get(0));
		// A shader needs at least two colours and a position for each.
		if (g.colors.size() > 1 && g.positions.size() >= g.colors.size()) {
			int[] colors = new int[g.colors.size()];
			float[] positions = new float[colors.length];
			float last = 0;
			for (int i = 0; i < colors.length; i++) {
				colors[i] = g.colors.get(i);
				// Positions are clamped to 0..1 and never fall: offsets 0.2, 0.1, 1.5 become 0.2,
				// 0.2, 1.
				last = Math.max(last, Math.min(1, g.positions.get(i)));
				positions[i] = last;
			}
			Shader shader = g.isLinear
					? new LinearGradient(g.x1, g.y1, g.x2, g.y2, colors, positions, Shader.TileMode.CLAMP)
					: new RadialGradient(g.x, g.y, Math.max(g.radius, 0.001f), colors, positions, Shader.TileMode.CLAMP);
			if (g.matrix != null) {
				// The local matrix carries gradientTransform and, for box units, the box mapping.
				shader.setLocalMatrix(g.matrix);
			}
			paint.setShader(shader);
		}
	}

	/**
	 * Embedded images (data URIs) are decoded into the image cache; a path is kept for the
	 * caller to load (ImageComponent.reloadImage).
	 */
	protected SVGImage readImage(XmlPullParser xpp) {
		String href = href(xpp);
		// No href means nothing to show; the caller adds no node.
		if (href == null) {
			return null;
		}
		SVGImage image = attr(xpp, "id") != null ? new SVGImage(attr(xpp, "id")) : new SVGImage();
		Matrix matrix = parseTransform(attr(xpp, "transform"));
		// x and y act in the image's own coordinates, inside its transform.
		matrix.preTranslate(number(attr(xpp, "x"), 0), number(attr(xpp, "y"), 0));
		if (href.startsWith("data:")) {
			int comma = href.indexOf(',');
			// "data:image/png;base64,..." gives header "image/png;base64" and mime "image/png"; a
			// URI without a comma throws, which the caller reports as IOException.
			String header = href.substring(5, comma);
			image.setMime(header.contains(";") ? header.substring(0, header.indexOf(';')) : header);
			// The payload is read as Base64 whatever the header says; invalid Base64 throws
			// IllegalArgumentException.
			byte[] data = Base64.decode(href.substring(comma + 1), Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Bytes that are not a decodable image give null; the node is still returned, without
			// a bitmap.
			if (bitmap != null) {
				// A plain SVG may draw the image at another size than its pixels.
				float width = number(attr(xpp, "width"), bitmap.getWidth());
				float height = number(attr(xpp, "height"), bitmap.getHeight());
				// A 200 by 100 bitmap with width 100 and height 50 is scaled by 0.5 both ways;
				// missing sizes keep a scale of 1.
				matrix.preScale(width / bitmap.getWidth(), height / bitmap.getHeight());
				// With no cache, or a null result from it, the node holds the bitmap directly.
				CacheableBitmapDrawable cached = cache != null ? cache.putBitmap(bitmap) : null;
				if (cached != null) {
					image.setCacheBitmap(cached);
				} else {
					image.setBitmap(bitmap);
				}
			}
		} else {
			image.setPath(href.startsWith("file://") ? href.substring(7) : href);
		}
		if (attr(xpp, "scribmaster:fillcolor") != null) {
			image.setFillColor(parseColor(attr(xpp, "scribmaster:fillcolor")));
		}
		image.setMatrix(matrix);
		return image;
	}

	/**
	 * Returns null for elements the tree has no node for.
	 */
	protected Node readShape(XmlPullParser xpp, String tag, Map<String, String> style) {
		// Forms drawn in the app have the id "".
		String id = attr(xpp, "id") != null ? attr(xpp, "id") : "";
		String penAttr = attr(xpp, "scribmaster:penstyle");
		// A missing pen style means DRAW, used for both the path and its stroke paint.
		PenStyle pen = penAttr != null ? PenStyle.fromString(penAttr) : PenStyle.DRAW;
		Node node;
		if (tag.equals("path")) {
			SVGPath path = attr(xpp, "id") != null ? new SVGPath(id) : new SVGPath();
			SMPath smPath = new SMPath(pen);
			readPathData(attr(xpp, "d") != null ? attr(xpp, "d") : "", smPath);
			// One pressure per path action, in order.
			String pressure = attr(xpp, "scribmaster:pressure");
			if (pressure != null) {
				PathReader reader = new PathReader(pressure);
				for (PathAction action : smPath.getActions()) {
					// Extra pressures are ignored; with fewer pressures than actions, the
					// remaining actions keep theirs.
					if (!reader.more()) {
						break;
					}
					action.setPressure(reader.number());
				}
			}
			path.setPath(smPath);
			node = path;
		} else if (tag.equals("rect")) {
			SVGRect rect = new SVGRect(id);
			// Missing attributes are 0, so a rect without width or height has no area.
			rect.setRect(number(attr(xpp, "x"), 0), number(attr(xpp, "y"), 0), number(attr(xpp, "width"), 0),
					number(attr(xpp, "height"), 0));
			node = rect;
		} else if (tag.equals("ellipse")) {
			SVGEllipse ellipse = new SVGEllipse(id);
			float cx = number(attr(xpp, "cx"), 0), cy = number(attr(xpp, "cy"), 0);
			float rx = number(attr(xpp, "rx"), 0), ry = number(attr(xpp, "ry"), 0);
			// The bounds come from the centre and radii: cx 50 and rx 10 give left 40 and right
			// 60.
			ellipse.setEllipse(new RectF(cx - rx, cy - ry, cx + rx, cy + ry));
			node = ellipse;
		} else if (tag.equals("circle")) {
			SVGCircle circle = new SVGCircle(id);
			circle.setCircle(number(attr(xpp, "cx"), 0), number(attr(xpp, "cy"), 0), number(attr(xpp, "r"), 0));
			node = circle;
		} else if (tag.equals("line")) {
			SVGPath line = attr(xpp, "id") != null ? new SVGPath(id) : new SVGPath();
			line.getPath().moveTo(number(attr(xpp, "x1"), 0), number(attr(xpp, "y1"), 0));
			line.getPath().lineTo(number(attr(xpp, "x2"), 0), number(attr(xpp, "y2"), 0));
			node = line;
		} else if (tag.equals("polyline") || tag.equals("polygon")) {
			SVGPath poly = tag.equals("polygon") ? new SVGPolygon(id) : new SVGPolyline(id);
			PathReader reader = new PathReader(attr(xpp, "points") != null ? attr(xpp, "points") : "");
			// "0,0 10,0 10,10" gives a moveTo and two lineTos; an odd count of values throws at
			// the missing y.
			while (reader.more()) {
				float x = reader.number(), y = reader.number();
				if (poly.getPath().getSize() == 0) {
					poly.getPath().moveTo(x, y);
				} else {
					poly.getPath().lineTo(x, y);
				}
			}
			if (tag.equals("polygon")) {
				// Only polygons are closed back to the first point.
				poly.getPath().close();
			}
			node = poly;
		} else {
			return null;
		}
		if (node instanceof SVGPath && "evenodd".equals(style.get("fill-rule"))) {
			((SVGPath) node).getPath().setFillType(Path.FillType.EVEN_ODD);
		}
		// opacity multiplies the alpha of both stroke and fill.
		float opacity = number(style.get("opacity"), 1);
		String stroke = style.get("stroke");
		// No stroke is drawn unless one is given, as in plain SVG.
		if (stroke != null && !stroke.equals("none")) {
			SMPaint paint = new SMPaint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setPenStyle(pen);
			paint.setStrokeWidth(number(style.get("stroke-width"), 1));
			// Plain SVG defaults: butt caps and miter joins.
			String cap = style.get("stroke-linecap");
			paint.setStrokeCap("round".equals(cap) ? Paint.Cap.ROUND : "square".equals(cap) ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
			String join = style.get("stroke-linejoin");
			paint.setStrokeJoin("round".equals(join) ? Paint.Join.ROUND : "bevel".equals(join) ? Paint.Join.BEVEL : Paint.Join.MITER);
			String dashes = style.get("stroke-dasharray");
			if (dashes != null && !dashes.equals("none")) {
				List<Float> values = new ArrayList<Float>();
				for (PathReader reader = new PathReader(dashes); reader.more();) {
					values.add(reader.number());
				}
				// A dash effect needs an even count: an odd list is repeated.
				int n = values.size() % 2 == 0 ? values.size() : values.size() * 2;
				// "5 3 2" becomes 5, 3, 2, 5, 3, 2; an empty list gives n = 0 and no dash effect.
				float[] intervals = new float[n];
				for (int i = 0; i < n; i++) {
					intervals[i] = values.get(i % values.size());
				}
				if (n > 0) {
					paint.setDashEffect(intervals);
				}
			}
			// The stroke alpha is opacity times stroke-opacity, clamped in setColor.
			setColor(paint, stroke, opacity * number(style.get("stroke-opacity"), 1));
			node.setStrokePaint(paint);
		}
		// Plain SVG fills black where no fill is given.
		String fill = style.get("fill") != null ? style.get("fill") : "#000000";
		if (!fill.equals("none")) {
			SMPaint paint = new SMPaint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			setColor(paint, fill, opacity * number(style.get("fill-opacity"), 1));
			if (fill.startsWith("url(#")) {
				// "url(#g1)" records "g1"; after parsing, the gradient replaces the black fallback
				// colour.
				gradientFills.add(new Object[] { node, paint, fill.substring(5, fill.indexOf(')')) });
			}
			node.setFillPaint(paint);
		}
		return node;
	}

	protected static void setColor(SMPaint paint, String value, float opacity) {
		Integer color = parseColor(value);
		// An opacity of 1.2 gives 255 and -0.5 gives 0. The value's own alpha is replaced, and an
		// unreadable colour becomes black at this alpha.
		int alpha = Math.round(255 * Math.max(0, Math.min(1, opacity)));
		paint.setColor(((color != null ? color : Color.BLACK) & 0xFFFFFF) | (alpha << 24));
	}

	/**
	 * Own style of an element: the inherited properties of its parent, then its presentation
	 * attributes, then its style attribute.
	 */
	protected static Map<String, String> readStyle(XmlPullParser xpp, Map<String, String> parent) {
		Map<String, String> style = new HashMap<String, String>();
		if (parent != null) {
			// Everything of the parent is kept except the own properties, including names from its
			// style attribute that are in neither list.
			style.putAll(parent);
			style.keySet().removeAll(OWN);
		}
		// Presentation attributes are read only for the listed names; a font-family attribute, for
		// one, is ignored.
		for (String name : INHERITED) {
			if (attr(xpp, name) != null) {
				style.put(name, attr(xpp, name).trim());
			}
		}
		for (String name : OWN) {
			if (attr(xpp, name) != null) {
				style.put(name, attr(xpp, name).trim());
			}
		}
		String css = attr(xpp, "style");
		// The style attribute comes last and wins: fill="red" with style="fill:blue" gives blue.
		if (css != null) {
			for (String declaration : css.split(";")) {
				int colon = declaration.indexOf(':');
				// Splitting at the first colon keeps "fill:url(#a)" whole; declarations with no
				// name are skipped.
				if (colon > 0) {
					style.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
				}
			}
		}
		return style;
	}

	/**
	 * #rgb, #rrggbb, rgb(r,g,b) with numbers or percentages, and the colour names Android knows.
	 * Returns null for none, references and anything unreadable.
	 */
	public static Integer parseColor(String value) {
		if (value == null) {
			return null;
		}
		String s = value.trim();
		try {
			// "#abc" is widened to "#aabbcc".
			if (s.startsWith("#") && s.length() == 4) {
				s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
			}
			if (s.startsWith("rgb(")) {
				// "rgb(100%, 0, 300)" gives 255, 0, 255 because values are clamped to 0..255.
				// Fewer than three parts, or no closing parenthesis, throw and give null.
				String[] parts = s.substring(4, s.indexOf(')')).split(",");
				int[] c = new int[3];
				for (int i = 0; i < 3; i++) {
					String part = parts[i].trim();
					float v = part.endsWith("%") ? 2.55f * Float.parseFloat(part.substring(0, part.length() - 1))
							: Float.parseFloat(part);
					c[i] = Math.round(Math.max(0, Math.min(255, v)));
				}
				return Color.rgb(c[0], c[1], c[2]);
			}
			// Color.parseColor takes #rrggbb, #aarrggbb and the names it knows; anything else,
			// "none" and url() included, throws IllegalArgumentException and gives null.
			return Color.parseColor(s);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The leading number of a value such as "12", "12px" or "1e2"; a percentage gives its
	 * fraction ("50%" is 0.5). A missing value gives the default.
	 */
	public static float number(String value, float defaultValue) {
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		// "12px" gives 12 because the reader stops at p, "2em" gives 2, and "1e2" gives 100. A
		// value with no leading number, such as "auto", throws IllegalArgumentException, which is
		// not caught here.
		float n = new PathReader(value).number();
		return value.trim().endsWith("%") ? n / 100 : n;
	}

	/**
	 * A list of matrix, translate, scale, rotate, skewX and skewY, applied right to left as SVG
	 * does. Null gives the identity.
	 */
	public static Matrix parseTransform(String value) {
		Matrix matrix = new Matrix();
		if (value == null) {
			return matrix;
		}
		// Unknown function names leave t as the identity, so they change nothing.
		Matcher m = TRANSFORM.matcher(value);
		while (m.find()) {
			List<Float> a = new ArrayList<Float>();
			for (PathReader reader = new PathReader(m.group(2)); reader.more();) {
				a.add(reader.number());
			}
			String name = m.group(1);
			Matrix t = new Matrix();
			if (name.equals("matrix")) {
				// SVG's matrix(a,b,c,d,e,f) lists columns, while Android's values go row by row: a
				// c e, b d f, 0 0 1. Fewer than six arguments throw.
				t.setValues(new float[] { a.get(0), a.get(2), a.get(4), a.get(1), a.get(3), a.get(5), 0, 0, 1 });
			} else if (name.equals("translate")) {
				t.setTranslate(a.get(0), a.size() > 1 ? a.get(1) : 0);
			} else if (name.equals("scale")) {
				// A single scale factor scales both axes.
				t.setScale(a.get(0), a.size() > 1 ? a.get(1) : a.get(0));
			} else if (name.equals("rotate")) {
				if (a.size() > 2) {
					// rotate(angle, cx, cy) turns about the given point; with only two values, the
					// second is ignored.
					t.setRotate(a.get(0), a.get(1), a.get(2));
				} else {
					t.setRotate(a.get(0));
				}
			} else if (name.equals("skewX")) {
				// skewX(angle) shears by tan(angle): 45 degrees gives a factor of 1.
				t.setSkew((float) Math.tan(Math.toRadians(a.get(0))), 0);
			} else if (name.equals("skewY")) {
				t.setSkew(0, (float) Math.tan(Math.toRadians(a.get(0))));
			}
			// preConcat makes later functions act first: "translate(10,0) scale(2)" maps (1,0) to
			// (2,0), then to (12,0).
			matrix.preConcat(t);
		}
		return matrix;
	}

	/**
	 * All SVG path commands, absolute and relative. Arcs become cubic curves, one for each
	 * quarter turn or less.
	 */
	public static void readPathData(String d, SMPath path) {
		PathReader r = new PathReader(d);
		float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
		char cmd = 0, last = 0;
		while (r.more()) {
			// more() has just skipped separators, so pos is at a command letter or a number.
			char c = r.s.charAt(r.pos);
			// Without a new letter, the last command repeats with fresh numbers: "L 1 1 2 2" gives
			// two lineTos.
			if ("MmLlHhVvCcSsQqTtAaZz".indexOf(c) >= 0) {
				cmd = c;
				r.pos++;
			} else if (cmd == 0) {
				// Numbers before the first command, or after Z (which clears cmd), are an error.
				throw new IllegalArgumentException("path data without command at " + r.pos);
			}
			boolean rel = Character.isLowerCase(cmd);
			// Relative coordinates are offsets from the current point.
			float ox = rel ? x : 0, oy = rel ? y : 0;
			char type = Character.toUpperCase(cmd);
			switch (type) {
			case 'M':
				x = ox + r.number();
				y = oy + r.number();
				path.moveTo(x, y);
				startX = x;
				startY = y;
				// Further pairs after a moveto are linetos.
				cmd = rel ? 'l' : 'L';
				break;
			case 'L':
				x = ox + r.number();
				y = oy + r.number();
				path.lineTo(x, y);
				break;
			case 'H':
				x = ox + r.number();
				path.lineTo(x, y);
				break;
			case 'V':
				y = oy + r.number();
				path.lineTo(x, y);
				break;
			case 'C':
			case 'S': {
				// S reflects the previous curve's second control point through the current point;
				// after any other command, that point is the current point itself.
				float x1 = last == 'C' || last == 'S' ? 2 * x - ctrlX : x;
				float y1 = last == 'C' || last == 'S' ? 2 * y - ctrlY : y;
				if (type == 'C') {
					x1 = ox + r.number();
					y1 = oy + r.number();
				}
				ctrlX = ox + r.number();
				ctrlY = oy + r.number();
				x = ox + r.number();
				y = oy + r.number();
				path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
				break;
			}
			case 'Q':
			case 'T':
				if (type == 'Q') {
					ctrlX = ox + r.number();
					ctrlY = oy + r.number();
				} else {
					// T reflects the last quadratic control point the same way; after any other
					// command, it equals the current point.
					ctrlX = last == 'Q' || last == 'T' ? 2 * x - ctrlX : x;
					ctrlY = last == 'Q' || last == 'T' ? 2 * y - ctrlY : y;
				}
				x = ox + r.number();
				y = oy + r.number();
				path.quadTo(ctrlX, ctrlY, x, y);
				break;
			case 'A': {
				// Radii and rotation are never relative; only the endpoint takes the offset.
				float rx = r.number(), ry = r.number(), angle = r.number();
				boolean large = r.flag(), sweep = r.flag();
				float x2 = ox + r.number(), y2 = oy + r.number();
				arcTo(path, x, y, rx, ry, angle, large, sweep, x2, y2);
				// The current point moves even when arcTo draws nothing because the ends are
				// equal.
				x = x2;
				y = y2;
				break;
			}
			default:
				// Z closes the subpath and returns the current point to its start.
				path.close();
				x = startX;
				y = startY;
				cmd = 0;
			}
			// The command just handled decides how a following S or T reflects; any other command
			// in between resets reflection to the current point.
			last = type;
		}
	}

	/**
	 * Endpoint arc of SVG (implementation notes F.6.5) as cubic curves.
	 */
	protected static void arcTo(SMPath path, float x0, float y0, float rx, float ry, float angle, boolean large,
			boolean sweep, float x, float y) {
		if (x0 == x && y0 == y) {
			return;
		}
		if (rx == 0 || ry == 0) {
			path.lineTo(x, y);
			return;
		}
		double a = Math.abs(rx), b = Math.abs(ry);
		double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
		double dx = (x0 - x) / 2.0, dy = (y0 - y) / 2.0;
		// Half the chord, rotated by -angle into the ellipse's own axes.
		double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
		double lambda = x1 * x1 / (a * a) + y1 * y1 / (b * b);
		// A lambda above 1 means the radii cannot reach both ends. They are scaled up by its
		// square root so the arc just fits, which makes num zero and puts the centre at the
		// chord's midpoint.
		if (lambda > 1) {
			a *= Math.sqrt(lambda);
			b *= Math.sqrt(lambda);
		}
		double num = a * a * b * b - a * a * y1 * y1 - b * b * x1 * x1;
		// The max with 0 absorbs a small negative from rounding. The sign picks one of the two
		// possible centres and is negative when the large-arc and sweep flags agree.
		double coef = Math.sqrt(Math.max(0, num / (a * a * y1 * y1 + b * b * x1 * x1))) * (large == sweep ? -1 : 1);
		double cx1 = coef * a * y1 / b, cy1 = -coef * b * x1 / a;
		// The centre is rotated back and moved to the chord's midpoint.
		double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2.0, cy = sin * cx1 + cos * cy1 + (y0 + y) / 2.0;
		// theta is the start angle and delta the swept angle, forced positive for sweep 1 and
		// negative for sweep 0.
		double theta = Math.atan2((y1 - cy1) / b, (x1 - cx1) / a);
		double delta = Math.atan2((-y1 - cy1) / b, (-x1 - cx1) / a) - theta;
		if (sweep && delta < 0) {
			delta += 2 * Math.PI;
		} else if (!sweep && delta > 0) {
			delta -= 2 * Math.PI;
		}
		// One cubic per quarter turn or part of one: a delta of pi gives 2 segments, and exactly
		// pi/2 gives 1 because the epsilon keeps rounding from adding a segment.
		int n = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9);
		// k is the control-point distance for a circular arc of one step; a quarter turn gives
		// about 0.5523.
		double step = delta / n, k = 4.0 / 3.0 * Math.tan(step / 4);
		for (int i = 0; i < n; i++) {
			double t1 = theta + i * step, t2 = t1 + step;
			// Control points on the unit circle: the start plus k along its tangent, the end minus
			// k along its tangent, then the end.
			double[] u = { Math.cos(t1) - k * Math.sin(t1), Math.sin(t1) + k * Math.cos(t1),
					Math.cos(t2) + k * Math.sin(t2), Math.sin(t2) - k * Math.cos(t2), Math.cos(t2), Math.sin(t2) };
			float[] p = new float[6];
			for (int j = 0; j < 6; j += 2) {
				// Each unit point is scaled by the radii, rotated by angle and moved to the
				// centre.
				p[j] = (float) (cx + a * u[j] * cos - b * u[j + 1] * sin);
				p[j + 1] = (float) (cy + a * u[j] * sin + b * u[j + 1] * cos);
			}
			// The last segment ends exactly on the requested point, free of accumulated rounding.
			if (i == n - 1) {
				p[4] = x;
				p[5] = y;
			}
			path.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5]);
		}
	}

	/**
	 * Matches the full prefixed name; the first match wins, and null means absent.
	 */
	protected static String attr(XmlPullParser xpp, String name) {
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			if (name.equals(xpp.getAttributeName(i))) {
				return xpp.getAttributeValue(i);
			}
		}
		return null;
	}

	protected static String href(XmlPullParser xpp) {
		// xlink:href wins over a plain href.
		return attr(xpp, "xlink:href") != null ? attr(xpp, "xlink:href") : attr(xpp, "href");
	}

	protected static String join(List<String> lines) {
		// Needs at least one line; endElement calls it only when lines exist.
		StringBuilder b = new StringBuilder(lines.get(0));
		for (int i = 1; i < lines.size(); i++) {
			b.append('\n').append(lines.get(i));
		}
		return b.toString();
	}

	/**
	 * Reads numbers separated by white space and commas, as path data, point lists and
	 * transforms write them ("10-5.5.5e2" is 10, -5.5 and 0.5e2).
	 */
	protected static class PathReader {
		/**
		 * readPathData reads s and moves pos directly, so all reading of one string shares this
		 * cursor.
		 */
		final String s;
		int pos = 0;

		PathReader(String s) {
			this.s = s;
		}

		/** Skips separators; false at the end. */
		boolean more() {
			// Commas and whitespace are both separators, so "1,,2" reads as 1 and 2.
			while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
				pos++;
			}
			return pos < s.length();
		}

		float number() {
			more();
			int start = pos;
			// In "10-5.5.5e2", the first number stops at the minus, "-5.5" stops at the second dot
			// because only one dot is taken, and ".5e2" follows.
			if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
				pos++;
			}
			int digits = skipDigits();
			if (pos < s.length() && s.charAt(pos) == '.') {
				pos++;
				digits += skipDigits();
			}
			// A lone sign, a lone dot, or a letter has no digits and is an error.
			if (digits == 0) {
				throw new IllegalArgumentException("number expected at " + start + " in " + s);
			}
			if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
				// An e counts as an exponent only when digits follow; otherwise pos returns to it,
				// so "2em" reads as 2.
				int mark = pos++;
				if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
					pos++;
				}
				if (skipDigits() == 0) {
					pos = mark;
				}
			}
			return Float.parseFloat(s.substring(start, pos));
		}

		boolean flag() {
			more();
			// Flags are one character each, so a compact "11" gives two true flags without a
			// separator.
			char c = pos < s.length() ? s.charAt(pos++) : ' ';
			if (c != '0' && c != '1') {
				throw new IllegalArgumentException("arc flag expected at " + (pos - 1));
			}
			return c == '1';
		}

		int skipDigits() {
			int start = pos;
			while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
				pos++;
			}
			return pos - start;
		}
	}
}
