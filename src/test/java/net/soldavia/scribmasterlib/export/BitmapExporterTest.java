package net.soldavia.scribmasterlib.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.svgexport.SVGToolTestDrawing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapExporterTest {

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
		assertEquals(Color.TRANSPARENT, readPng.getPixel(2, 2));

		Bitmap jpeg = exporter.createAndDrawResizedBitmap(400, 300, false);
		String jpegFile = exporter.export(jpeg, "drawing", false, false);
		assertTrue(jpegFile.endsWith("drawing.jpg"));
		Bitmap readJpeg = BitmapFactory.decodeFile(jpegFile);
		assertEquals(400, readJpeg.getWidth());
		int pixel = readJpeg.getPixel((int) middle[0], (int) middle[1]);
		assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
	}
}
