/*
 * Round-trips drawings through SVGTool and DrawView.loadSVG. One test loads a saved sample drawing
 * back and compares page parameters, pages, layers, styles, pressures, text and images, then saves
 * it again to compare the two files. Other tests check that export output drops the app's own
 * markup and hidden layers, that a save interrupted mid-layer fails, and that a circle from a
 * foreign file is written back.
 */
package net.soldavia.scribmasterlib.svgexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.Page;
import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGEllipse;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGToolTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the page container to the file and returns the file as UTF-8 text; forExport chooses
	 * plain export output over a full save.
	 */
	static String save(DrawView view, File file, boolean forExport) throws Exception {
		SVGTool.storeAsSVG(view.getContext(), view.getPageContainer(), file.getAbsolutePath(), view.getPageParameter(),
				true, forExport, view.getPageDecorationColor());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void savedDrawingLoadsBackWithItsNodesStylesPressuresAndPageParameters() throws Exception {
		DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		PageParameter params = view.getPageParameter();
		params.setPageSize(PageParameter.PageSize.CUSTOM);
		// The custom 150x100 size with horizontal orientation is read back as width 100 and height
		// 150.
		params.setPageSize(150, 100);
		params.setOrientation(PageParameter.Orientation.HORIZONTAL);
		params.setPageType(PageParameter.PageType.GRAPH);
		params.setName("plan");
		params.setCreationDate(new Date(0));
		params.putValue("key", "value");
		SVGToolTestDrawing.draw(view);
		final File file = folder.newFile("drawing.svg");
		String saved = save(view, file, false);

		final DrawView loaded = SVGToolTestDrawing.createDrawView(800, 600);
		// Loading runs off the main thread, like the image cache in the drawing.
		SVGToolTestDrawing.inBackground(new SVGToolTestDrawing.Job() {
			public void run() throws Exception {
				loaded.loadSVG(file.getAbsolutePath(), loaded.getContext());
			}
		});

		PageParameter read = loaded.getPageParameter();
		assertSame(read, loaded.getPageContainer().getPageParameter());
		assertEquals(PageParameter.PageSize.CUSTOM, read.getPageSize());
		assertEquals(PageParameter.Orientation.HORIZONTAL, read.getOrientation());
		assertEquals(100, read.getWidth(), 0);
		assertEquals(150, read.getHeight(), 0);
		assertEquals(PageParameter.PageType.GRAPH, read.getPageType());
		assertEquals("plan", read.getName());
		assertEquals("value", read.getValue("key"));
		// The second page was active when saved.
		assertEquals(1, read.getStartPage());
		assertEquals(1, loaded.getPageContainer().getPageNumber());

		List<Page> pages = loaded.getPageContainer().getPages();
		assertEquals(2, pages.size());
		List<Layer> layers = pages.get(0).getLayers();
		assertEquals(2, layers.size());
		List<Node> first = layers.get(0).getDrawableObjects().getChildren();
		// The pen stroke, the pressure stroke, the rectangle and the ellipse.
		assertEquals(4, first.size());
		SVGPath pen = (SVGPath) first.get(0);
		assertEquals(Color.RED, pen.getStrokePaint().getColor());
		assertEquals(6, pen.getStrokePaint().getStrokeWidth(), 0);
		SVGPath pressure = (SVGPath) first.get(1);
		assertEquals(PenStyle.DRAW_PRESSURE, pressure.getPath().getPenStyle());
		assertEquals(PenStyle.DRAW_PRESSURE, pressure.getStrokePaint().getPenStyle());
		// The half-transparent blue of the pressure stroke survives the round trip.
		assertEquals(0x800000FF, pressure.getStrokePaint().getColor());
		List<PathAction> actions = pressure.getPath().getActions();
		assertEquals(3, actions.size());
		// Each point keeps its own pressure; the middle point was drawn at (100,220) with 0.6.
		assertEquals(100, actions.get(1).x, 0);
		assertEquals(220, actions.get(1).y, 0);
		assertEquals(0.6f, actions.get(1).pressure, 0);
		assertEquals(1f, actions.get(2).pressure, 0);
		SVGEllipse ellipse = (SVGEllipse) first.get(3);
		assertEquals(300, ellipse.getEllipse().left, 0);
		assertEquals(210, ellipse.getEllipse().bottom, 0);
		assertEquals(Color.YELLOW, ellipse.getFillPaint().getColor());
		List<Node> second = layers.get(1).getDrawableObjects().getChildren();
		SVGText text = (SVGText) second.get(0);
		assertEquals("Hello\nWorld", text.getText());
		assertEquals(50, text.getX(), 0);
		assertEquals(400, text.getY(), 0);
		SVGImage image = (SVGImage) second.get(1);
		assertEquals(40, image.getCacheBitmap().getWidth());
		// The magenta 40x30 image comes back pixel for pixel.
		assertEquals(Color.MAGENTA, image.getCacheBitmap().getPixel(20, 15));

		// Saved again, the file is the same but for the groups' ids (their creation times).
		String again = save(loaded, folder.newFile("again.svg"), false);
		assertEquals(saved.replaceAll(" id=\"\\d+\"", ""), again.replaceAll(" id=\"\\d+\"", ""));
	}

	@Test
	public void exportWritesPlainSvgWithTheVisibleLayersOnly() throws Exception {
		DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		SVGToolTestDrawing.draw(view);
		view.getPageContainer().gotoPage(0);
		// Layer 1 of the first page holds the text and the image.
		view.getLayerContainer().getLayers().get(1).setVisible(false);
		String svg = save(view, folder.newFile("export.svg"), true);

		assertTrue(svg.contains("<svg "));
		// Export output carries none of the app's own elements or attributes, and marks layers the
		// way Inkscape reads them.
		assertFalse(svg.contains("scribmaster:smvg"));
		assertFalse(svg.contains("scribmaster:meta"));
		assertFalse(svg.contains("scribmaster:groupmode"));
		assertTrue(svg.contains("inkscape:groupmode=\"layer\""));
		// Path data is written with float coordinates.
		assertTrue(svg.contains("d=\"M 20.0 20.0 L 200.0 20.0 L 200.0 120.0\""));
		// The hidden layer holds the text and the image.
		assertFalse(svg.contains("<text"));
		assertFalse(svg.contains("<image"));
		// Page 2 is written too.
		assertTrue(svg.contains("M 10.0 300.0 L 500.0 400.0"));
	}

	@Test
	public void aSaveInterruptedWithinALayerFailsInsteadOfLeavingTheRestOut() throws Exception {
		DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		// This node interrupts the saving thread while being written. A later stroke follows, so
		// the save must fail rather than finish without it.
		SVGToolTestDrawing.add(view, new SVGPath() {
			public void serializeSVG(XmlSerializer s, boolean export) throws IOException {
				Thread.currentThread().interrupt();
			}
		});
		SVGToolTestDrawing.add(view, SVGToolTestDrawing.stroke(PenStyle.DRAW, Color.RED, 6, 20, 20, 0, 200, 20, 0));
		try {
			save(view, folder.newFile("cut.svg"), false);
			fail();
		} catch (RuntimeException expected) {
			// The interruption reaches the caller as a RuntimeException caused by
			// InterruptedIOException.
			assertTrue(expected.getCause() instanceof InterruptedIOException);
		}
	}

	@Test
	public void aCircleOfAnOpenedFileIsSavedWithTheDrawing() throws Exception {
		final File file = folder.newFile("circle.svg");
		// A minimal SVG file with a single red circle.
		Files.write(file.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">"
				+ "<circle cx=\"50\" cy=\"40\" r=\"10\" fill=\"#ff0000\"/></svg>").getBytes(StandardCharsets.UTF_8));
		final DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		SVGToolTestDrawing.inBackground(new SVGToolTestDrawing.Job() {
			public void run() throws Exception {
				view.loadSVG(file.getAbsolutePath(), view.getContext());
			}
		});
		String saved = save(view, folder.newFile("saved.svg"), false);
		// The circle is written back with float attributes and its fill as upper-case hex in a
		// style attribute.
		assertTrue(saved, saved.contains("cx=\"50.0\" cy=\"40.0\" r=\"10.0\" style=\"fill:#FF0000;"));
	}
}
