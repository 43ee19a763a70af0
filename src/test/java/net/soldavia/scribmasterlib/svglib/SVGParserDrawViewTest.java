/*
 * Robolectric tests, with native graphics, of DrawView.loadImage for two kinds of file. A PNG
 * written to a temporary folder becomes a new SVGImage: it is appended to the active layer,
 * selected, and fitted into the view. An SVG exported from a second drawing by SVGTool.storeAsSVG
 * is merged into a view that already holds a stroke, and it brings its pages, page parameter and
 * layers. Each load runs through SVGToolTestDrawing.inBackground.
 */
package net.soldavia.scribmasterlib.svglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.svgexport.SVGTool;
import net.soldavia.scribmasterlib.svgexport.SVGToolTestDrawing;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGParserDrawViewTest {

	/**
	 * Gives each test its own temporary folder, and JUnit removes the folder's files after the
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void imageFileBecomesANewSelectedImageNode() throws Exception {
		final DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		// A 60 x 40 bitmap of one colour, so any pixel of the decoded image can be checked against
		// Color.CYAN; PNG is lossless, so it ignores the quality of 100.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.CYAN);
		final File file = folder.newFile("photo.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		SVGToolTestDrawing.inBackground(new SVGToolTestDrawing.Job() {
			public void run() throws Exception {
				view.loadImage(Uri.fromFile(file), view.getContext(), false);
			}
		});

		List<Node> nodes = view.getLayerContainer().getActiveLayer().getDrawableObjects().getChildren();
		// The new image is expected as the last child of the active layer, after anything already
		// there.
		SVGImage image = (SVGImage) nodes.get(nodes.size() - 1);
		assertEquals(file.getAbsolutePath(), image.getPath());
		// (30, 20) is the centre of the 60 x 40 source, so this checks that the cache bitmap holds
		// the decoded file.
		assertEquals(Color.CYAN, image.getCacheBitmap().getPixel(30, 20));
		assertEquals(1, view.getLayerContainer().getSelected().size());
		assertSame(image, view.getLayerContainer().getSelected().get(0));
		// Fitted into three quarters of the view, centred.
		RectF bounds = image.getBounds();
		// Three quarters of 800 x 600 is 600 x 450. Scaled to width 600, the 60 x 40 image is 400
		// high, which fits under 450, so the width sets the fit and the centre lands at (400,
		// 300).
		assertEquals(400, bounds.centerX(), 0.5f);
		assertEquals(300, bounds.centerY(), 0.5f);
		assertEquals(600, bounds.width(), 0.5f);
	}

	@Test
	public void svgFileLoadsIntoTheDrawingAtItsStartPage() throws Exception {
		DrawView source = SVGToolTestDrawing.createDrawView(800, 600);
		SVGToolTestDrawing.draw(source);
		// The source is exported while it shows page 0, and the loaded view is later expected to
		// be on page 0 with start page 0.
		source.getPageContainer().gotoPage(0);
		final File file = folder.newFile("other.svg");
		SVGTool.storeAsSVG(source.getContext(), source.getPageContainer(), file.getAbsolutePath(),
				source.getPageParameter(), true, false, source.getPageDecorationColor());

		final DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		// A green stroke on the target's own layer, so the test can show that loading keeps that
		// layer and adds the file's layers after it.
		SVGToolTestDrawing.add(view, SVGToolTestDrawing.stroke(PenStyle.DRAW, Color.GREEN, 2, 0, 0, 0, 50, 50, 0));
		final Layer own = view.getLayerContainer().getActiveLayer();
		SVGToolTestDrawing.inBackground(new SVGToolTestDrawing.Job() {
			public void run() throws Exception {
				view.loadImage(Uri.fromFile(file), view.getContext(), true);
			}
		});

		// The file brings two pages, and the page container must hold the very PageParameter
		// instance the view returns, not an equal copy.
		assertEquals(2, view.getPageContainer().size());
		assertEquals(0, view.getPageContainer().getPageNumber());
		assertEquals(0, view.getPageParameter().getStartPage());
		assertSame(view.getPageParameter(), view.getPageContainer().getPageParameter());
		List<Layer> layers = view.getLayerContainer().getLayers();
		// There are three layers: the view's own first, then the two read from the file. The red
		// path leads the first loaded layer, and the second object of the next is an image.
		assertEquals(3, layers.size());
		assertSame(own, layers.get(0));
		SVGPath red = (SVGPath) layers.get(1).getDrawableObjects().get(0);
		assertEquals(Color.RED, red.getStrokePaint().getColor());
		assertTrue(layers.get(2).getDrawableObjects().get(1) instanceof SVGImage);
	}
}
