/*
 * Checks that BitmapExporter renders the active page at a requested size and writes it as PNG and
 * as JPEG with the strokes visible. It also checks BitmapHelper's colour inversion, orientation
 * lookup and sampled decoding of a file URI.
 */
package net.soldavia.scribmasterlib.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.svgexport.SVGToolTestDrawing;
import net.soldavia.scribmasterlib.utils.BitmapHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapExporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pngAndJpegOfTheActivePageAtTheChosenSizeShowTheStrokes() throws Exception {
		DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		SVGToolTestDrawing.draw(view);
		BitmapExporter exporter = new BitmapExporter(view, view.getContext(), BitmapExporter.SCRIBMASTER_SUBFOLDER);
		// The active page holds a blue line from (10,300) to (500,400).
		float[] middle = { 255, 350 };
		Matrix toExport = view.getViewportToExportResolutionMatrix(400, 300);
		toExport.mapPoints(middle);

		Bitmap png = exporter.createAndDrawResizedBitmap(400, 300, true);
		String pngFile = exporter.export(png, "drawing", false, true);
		Bitmap readPng = BitmapFactory.decodeFile(pngFile);
		assertEquals(400, readPng.getWidth());
		assertEquals(300, readPng.getHeight());
		assertEquals(Color.BLUE, readPng.getPixel((int) middle[0], (int) middle[1]));
		// PNG keeps the transparent background, so an untouched corner reads as fully transparent.
		assertEquals(Color.TRANSPARENT, readPng.getPixel(2, 2));

		Bitmap jpeg = exporter.createAndDrawResizedBitmap(400, 300, false);
		// The final false argument selects JPEG, as the file name ending shows.
		String jpegFile = exporter.export(jpeg, "drawing", false, false);
		assertTrue(jpegFile.endsWith("drawing.jpg"));
		Bitmap readJpeg = BitmapFactory.decodeFile(jpegFile);
		assertEquals(400, readJpeg.getWidth());
		int pixel = readJpeg.getPixel((int) middle[0], (int) middle[1]);
		// JPEG compression shifts colours, so the check only requires a strong blue with little
		// red or green.
		assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
	}

	@Test
	public void bitmapHelperInvertsEveryChannelAndReadsAFileUriWithoutLeavingItOpen() throws Exception {
		// Inversion flips each RGB channel: red (255,0,0) becomes cyan (0,255,255), and black
		// becomes white.
		assertEquals(Color.CYAN, BitmapHelper.invertColor(Color.RED));
		assertEquals(Color.WHITE, BitmapHelper.invertColor(Color.BLACK));
		File file = folder.newFile("photo.png");
		FileOutputStream out = new FileOutputStream(file);
		// Writes a blank 60x40 PNG to read back through a file URI.
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		Uri uri = Uri.fromFile(file);
		// A plain PNG carries no orientation, so 0 is expected.
		assertEquals(0, BitmapHelper.getOrientation(view.getContext(), uri));
		assertEquals(60, BitmapHelper.decodeSampledBitmap(uri, 60, 40, null, view.getContext()).getWidth());
		// Lists the process's open file descriptors through /proc; none may still point at the
		// decoded file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertTrue(!file.getCanonicalPath().equals(fd.getCanonicalPath()));
		}
	}
}
