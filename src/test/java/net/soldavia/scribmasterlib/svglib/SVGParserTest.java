/*
 * Robolectric tests of SVGParser.getSVGFromInputStream on short documents, most of them wrapped by
 * parse in an SVG 1.1 root. They check which node each element becomes and the path actions it
 * yields, how transforms compose and styles inherit, and how gradients found in defs or later in
 * the document fill shapes. They also check when page parameters are read, which malformed inputs
 * end in an IOException, and how a path's length follows a transform. Before each test the
 * DrawPathStrategyFactory is initialised with the Robolectric application.
 */
package net.soldavia.scribmasterlib.svglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.primitives.Gradient;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.PathAction.PathActionType;
import net.soldavia.scribmasterlib.strategies.DrawPathStrategyFactory;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGParserTest {

	@Before
	public void setUp() {
		// Runs before every test, so the factory is set up before any parse or draw call.
		DrawPathStrategyFactory.initFactory(RuntimeEnvironment.getApplication());
	}

	/**
	 * Wraps a fragment in a full document with a DOCTYPE, the SVG and xlink namespaces and an A4
	 * size in millimetres, so fragments can use xlink:href.
	 */
	static SVG parse(String body) throws IOException {
		String svg = "<?xml version=\"1.0\"?><!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" "
				+ "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\"><svg xmlns=\"http://www.w3.org/2000/svg\" "
				+ "xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"210mm\" height=\"297mm\">" + body + "</svg>";
		return SVGParser.getSVGFromInputStream(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)), null);
	}

	/**
	 * Compares only the destination point, within 0.01; control points live in the action's public
	 * x and y fields and are checked on their own.
	 */
	static void assertAction(PathAction action, PathActionType type, float x, float y) {
		assertEquals(type, action.getType());
		assertEquals(x, action.getDestX(), 0.01f);
		assertEquals(y, action.getDestY(), 0.01f);
	}

	@Test
	public void plainShapesBecomeTheirNodes() throws Exception {
		// Eleven top-level elements give eleven nodes in document order: rect, circle, ellipse,
		// line, polyline, polygon, two paths, text, image and group. The line is read back as an
		// SVGPath.
		SVG svg = parse("<rect x='10' y='20' width='30' height='40'/><circle cx='5' cy='6' r='4'/>"
				+ "<ellipse cx='50' cy='60' rx='10' ry='5'/><line x1='1' y1='2' x2='3' y2='4'/>"
				+ "<polyline points='0,0 10,0 10,10'/><polygon points='0 0,10 0 10 10'/>"
				+ "<path d='m10 10h20v20l-20,0z M0,0 C0 10 10 10 10 0 S20-10 20 0 q5 5 10 0 t10 0'/>"
				+ "<path d='M0 0A10 10 0 0 1 20 0'/>"
				+ "<text x='5' y='15' font-size='14px'>\n  Hi &amp; there\n</text>"
				+ "<image x='3' y='4' width='8' height='8' xlink:href='file:///sdcard/photo.jpg'/>"
				+ "<g><title>skipped</title><use xlink:href='#x'/></g>");
		List<Node> nodes = svg.getChildren();
		assertEquals(11, nodes.size());
		List<PathAction> rect = ((SVGRect) nodes.get(0)).getPath().getActions();
		// Index 2 is expected at x + width = 40 and y + height = 60.
		assertAction(rect.get(2), PathActionType.LINE_TO, 40, 60);
		// Bounds are the centre plus or minus the radii: (5 ± 4, 6 ± 4) for the circle and (50 ±
		// 10, 60 ± 5) for the ellipse.
		assertEquals(new RectF(1, 2, 9, 10), ((SVGCircle) nodes.get(1)).measure());
		assertEquals(new RectF(40, 55, 60, 65), ((SVGEllipse) nodes.get(2)).getEllipse());
		assertAction(((SVGPath) nodes.get(3)).getPath().getActions().get(1), PathActionType.LINE_TO, 3, 4);
		// Three points give three actions and no close. The polygon, whose points mix commas and
		// spaces, gets a CLOSE after its three points.
		assertEquals(3, ((SVGPolyline) nodes.get(4)).getPath().getActions().size());
		List<PathAction> polygon = ((SVGPolygon) nodes.get(5)).getPath().getActions();
		assertEquals(PathActionType.CLOSE, polygon.get(3).getType());

		// The first subpath is relative: m10 10 starts at (10, 10), h20 goes to (30, 10), v20 to
		// (30, 30), and l-20,0 back to (10, 30) before z closes it. The absolute M0,0 and C then
		// take indices 5 and 6.
		List<PathAction> path = ((SVGPath) nodes.get(6)).getPath().getActions();
		assertAction(path.get(1), PathActionType.LINE_TO, 30, 10);
		assertAction(path.get(2), PathActionType.LINE_TO, 30, 30);
		assertAction(path.get(3), PathActionType.LINE_TO, 10, 30);
		assertEquals(PathActionType.CLOSE, path.get(4).getType());
		// S mirrors the last control point (10,10) at (10,0).
		assertAction(path.get(7), PathActionType.CUBIC_TO, 20, 0);
		// In S20-10 the minus sign alone separates 20 from -10. Mirroring (10, 10) about (10, 0)
		// gives (10, -10).
		assertEquals(10, path.get(7).x, 0);
		assertEquals(-10, path.get(7).y, 0);
		// q5 5 10 0 is relative to (20, 0), giving control point (25, 5) and end point (30, 0).
		assertAction(path.get(8), PathActionType.QUAD_TO, 30, 0);
		// T mirrors the quad's control point (25,5) at (30,0).
		assertAction(path.get(9), PathActionType.QUAD_TO, 40, 0);
		// The end is 30 + 10 = 40, and mirroring (25, 5) about (30, 0) gives (35, -5).
		assertEquals(35, path.get(9).x, 0);
		assertEquals(-5, path.get(9).y, 0);

		// A half circle clockwise on screen: two quarter curves over the top.
		List<PathAction> arc = ((SVGPath) nodes.get(7)).getPath().getActions();
		// A radius of 10 from (0, 0) to (20, 0) puts the centre at (10, 0). With sweep 1 and y
		// pointing down, the arc passes (10, -10), and here it becomes a move plus one cubic per
		// quarter turn.
		assertEquals(3, arc.size());
		assertAction(arc.get(1), PathActionType.CUBIC_TO, 10, -10);
		assertAction(arc.get(2), PathActionType.CUBIC_TO, 20, 0);

		SVGText text = (SVGText) nodes.get(8);
		// Surrounding whitespace and newlines are trimmed, the inner spaces are kept and &amp; is
		// decoded; 14px gives a text size of 14.
		assertEquals("Hi & there", text.getText());
		assertEquals(14, text.getTextSize(), 0);
		SVGImage image = (SVGImage) nodes.get(9);
		assertEquals("/sdcard/photo.jpg", image.getPath());
		float[] corner = { 0, 0 };
		image.getMatrix().mapPoints(corner);
		assertEquals(3, corner[0], 0);
		assertEquals(4, corner[1], 0);
		// Neither the title nor a use pointing at a missing id yields a child, so the group is
		// empty.
		assertEquals(0, ((SVGGroup) nodes.get(10)).size());
	}

	@Test
	public void transformsAndStylesApplyAndInherit() throws Exception {
		SVG svg = parse("<g transform='translate(10,20) scale(2)' fill='#f00' stroke='blue' style='opacity:0.5'>"
				+ "<rect width='1' height='1'/>"
				+ "<path d='M0 0L1 1' transform='rotate(90)' style='fill:none;stroke:rgb(0,128,255);stroke-width:3px;"
				+ "stroke-opacity:0.5;stroke-dasharray:4 2 1' stroke-linecap='round'/>"
				+ "<ellipse rx='1' ry='1' transform='matrix(1,0,0,1,7,8) skewX(45)' fill='#abc' fill-opacity='.2'/>"
				+ "<circle r='1' style='display:none'/></g>");
		SVGGroup group = (SVGGroup) svg.get(0);
		// Opacity 0.5 of 255 is 127.5, expected as 128. The transforms act right to left: (1, 1)
		// is scaled by 2 to (2, 2), then translated by (10, 20) to (12, 22).
		assertEquals(128, (int) group.getAlpha());
		float[] point = { 1, 1 };
		group.getMatrix().mapPoints(point);
		assertEquals(12, point[0], 0.001f);
		assertEquals(22, point[1], 0.001f);
		// Four children are written, but the circle with display:none is dropped, leaving three.
		assertEquals(3, group.size());

		// Opacity belongs to the group, not to what it holds.
		Node rect = group.get(0);
		// The rect has no style of its own: fill and stroke come from the group at full alpha, and
		// the stroke width defaults to 1.
		assertEquals(Color.RED, rect.getFillPaint().getColor());
		assertEquals(Color.BLUE, rect.getStrokePaint().getColor());
		assertEquals(1, rect.getStrokePaint().getStrokeWidth(), 0);

		Node path = group.get(1);
		assertNull(path.getFillPaint());
		// stroke-opacity 0.5 becomes alpha 0x80 on rgb(0, 128, 255), which is 0x0080FF. The style
		// properties combine with the stroke-linecap attribute, and a join that is not given stays
		// MITER.
		assertEquals(0x800080FF, path.getStrokePaint().getColor());
		assertEquals(3, path.getStrokePaint().getStrokeWidth(), 0);
		assertEquals(android.graphics.Paint.Cap.ROUND, path.getStrokePaint().getStrokeCap());
		assertEquals(android.graphics.Paint.Join.MITER, path.getStrokePaint().getStrokeJoin());
		// An odd dash list, 4 2 1, still gives a path effect.
		assertTrue(path.getStrokePaint().getPathEffect() != null);
		point = new float[] { 1, 0 };
		// The node's matrix holds only its own rotate(90), which turns (1, 0) into (0, 1); the
		// group's transform is not folded in.
		path.getMatrix().mapPoints(point);
		assertEquals(0, point[0], 0.001f);
		assertEquals(1, point[1], 0.001f);

		Node ellipse = group.get(2);
		// #abc expands to AABBCC, and fill-opacity .2 gives 0.2 x 255 = 51 = 0x33 as alpha.
		assertEquals(0x33AABBCC, ellipse.getFillPaint().getColor());
		point = new float[] { 0, 1 };
		// skewX(45) acts first, turning (0, 1) into (1, 1), and the translation (7, 8) then gives
		// (8, 9).
		ellipse.getMatrix().mapPoints(point);
		assertEquals(8, point[0], 0.001f);
		assertEquals(9, point[1], 0.001f);
	}

	@Test
	public void gradientsFromDefsFillShapes() throws Exception {
		// The gradient named stops holds only colours. across and box take those colours through
		// xlink:href and are written after the rects that use them, so a fill may name a gradient
		// defined further down.
		SVG svg = parse("<defs><linearGradient id='stops'><stop offset='0' style='stop-color:#ff0000'/>"
				+ "<stop offset='100%' stop-color='#0000ff' stop-opacity='0.5'/></linearGradient>"
				+ "<circle id='hidden' r='5'/></defs>"
				+ "<rect width='100' height='10' fill='url(#across)'/>"
				+ "<rect x='100' y='100' width='50' height='20' style='fill:url(#box)'/>"
				+ "<linearGradient id='across' xlink:href='#stops' x1='0' y1='0' x2='100' y2='0' gradientUnits='userSpaceOnUse'/>"
				+ "<radialGradient id='box' xlink:href='#stops'/>");
		// Only the two rects become nodes: neither the circle inside defs nor the gradient
		// elements are drawn.
		assertEquals(2, svg.size());
		Node across = svg.get(0);
		Gradient gradient = across.getFillPaint().getGradient();
		assertEquals("across", gradient.id);
		assertTrue(gradient.isLinear);
		assertEquals(100, gradient.x2, 0);
		assertEquals(Color.RED, (int) gradient.colors.get(0));
		// The first stop reads its colour from style and the second from attributes. stop-opacity
		// 0.5 gives alpha 0x80 on blue, and offset 100% becomes 1.
		assertEquals(0x800000FF, (int) gradient.colors.get(1));
		assertEquals(1, gradient.positions.get(1), 0);
		Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
		across.draw(new Canvas(bitmap), true);
		// Drawn into a bitmap the size of the rect, the user-space gradient from x 0 to 100 leaves
		// the left edge near pure red and the right edge near pure blue.
		assertTrue(Color.red(bitmap.getPixel(2, 5)) > 240);
		assertTrue(Color.blue(bitmap.getPixel(97, 5)) > 240);

		// Given in fractions of the shape's bounds, it is turned into the shape's space.
		Gradient box = svg.get(1).getFillPaint().getGradient();
		// The id only has to begin with box, so a suffix after it is allowed.
		assertTrue(!box.isLinear && box.id.startsWith("box"));
		float[] centre = { box.x, box.y };
		box.matrix.mapPoints(centre);
		// The centre, given as bounding-box fractions, is mapped onto the rect: 100 + 0.5 x 50 =
		// 125 and 100 + 0.5 x 20 = 110.
		assertEquals(125, centre[0], 0.01f);
		assertEquals(110, centre[1], 0.01f);
	}

	@Test
	public void pageParametersComeOnlyFromTheMetaElement() throws Exception {
		SVG plain = parse("<sodipodi:namedview xmlns:sodipodi='x' pagecolor='#ffffff'/>");
		// A namedview from another editor gives its page colour as the background, but no
		// PageParameter.
		assertNull(plain.getPageParameter());
		assertEquals(Color.WHITE, (int) plain.getBackgroundColor());

		// This document is not wrapped by parse. Its root is the program's own smvg element, whose
		// width becomes the screen width, and its meta element holds the page settings.
		String own = "<scribmaster:smvg xmlns:scribmaster='x' width='640' height='480'><scribmaster:meta "
				+ "scribmaster:pagetype='NONE' scribmaster:pagesize='ENDLESS' scribmaster:orientation='vertical' "
				+ "scribmaster:pagewidth='3.4028235E38' scribmaster:pageheight='3.4028235E38' scribmaster:startpage='2' "
				+ "scribmaster:changedate='2020-05-06 07:08'/></scribmaster:smvg>";
		PageParameter params = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(own.getBytes("UTF-8")), null)
				.getPageParameter();
		assertEquals(PageParameter.PageSize.ENDLESS, params.getPageSize());
		// 3.4028235E38 is Float.MAX_VALUE, the width expected for an endless page.
		assertEquals(Float.MAX_VALUE, params.getWidth(), 0);
		assertEquals(2, params.getStartPage());
		assertEquals(640, params.getScreenWidth());
		// No page colour is given, so the background is expected to be transparent.
		assertEquals(Color.TRANSPARENT, params.getBackgroundColor());
		// Formatting the parsed change date with SVGTool's format must give back the text it was
		// read from.
		assertEquals("2020-05-06 07:08", net.soldavia.scribmasterlib.svgexport.SVGTool.getDateFormat()
				.format(params.getChangeDate()));
	}

	@Test
	public void brokenFilesGiveAnIOException() {
		// Each input is malformed in one way: not XML, no svg element, path data without a leading
		// move, an arc flag of 2, a matrix with two numbers, a non-numeric width, and unclosed
		// elements.
		String[] broken = { "no xml at all", "<html><body/></html>", "<svg><path d='10 10 L 5 5'/></svg>",
				"<svg><path d='M 10 10 A 5 5 0 2 1 20 20'/></svg>", "<svg><g transform='matrix(1,2)'/></svg>",
				"<svg><rect width='wide'/></svg>", "<svg><g>" };
		for (String file : broken) {
			// Only IOException is caught, so any other exception still fails the test.
			try {
				SVGParser.getSVGFromInputStream(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)), null);
				fail(file);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void aPathMeasuresItsChangedShapeAndAnEmptyPathTakesNoPointEdit() throws Exception {
		SVG svg = parse("<path d='M0 0L10 0'/>");
		SVGPath path = (SVGPath) svg.get(0);
		// Only the parsed document itself reports isRoot.
		assertTrue(svg.isRoot());
		assertFalse(path.isRoot());
		assertEquals(10, path.getLength(), 0.01f);
		Matrix scale = new Matrix();
		scale.setScale(2, 2);
		// Scaling by 2 doubles the segment of length 10, and both the length and the end point are
		// read from the changed path.
		path.transform(scale, false);
		assertEquals(20, path.getLength(), 0.01f);
		assertEquals(20, path.getEndingPoint()[0], 0.01f);
		// A new, empty SVGPath returns null from the point search.
		assertNull(new SVGPath().findAndManipulatePoints(null, 0, 0, 5, 5, 8));
	}
}
