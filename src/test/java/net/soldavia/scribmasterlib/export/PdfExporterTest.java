/*
 * Exports a sample drawing to PDF and reads the file back by hand. Each object is found through
 * the cross-reference offsets and its flate streams are inflated. The tests then check page sizes,
 * the pixel-to-point transform, stroke and fill colours, alpha states, text and images. Another
 * test fills PdfExporter's input page lists with recording pages to see which page each drawing
 * page's content goes to. The last test checks a pdfjet TextFrame whose text spills onto a second
 * page.
 */
package net.soldavia.scribmasterlib.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.GraphicsState;
import com.pdfjet.PDF;
import com.pdfjet.PDFobj;
import com.pdfjet.Paragraph;
import com.pdfjet.TextFrame;
import com.pdfjet.TextLine;

import net.soldavia.scribmasterlib.DrawView;
import net.soldavia.scribmasterlib.page.Page;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.svgexport.SVGToolTestDrawing;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfExporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The file is read as ISO-8859-1, so each byte is one char and the cross-reference byte
	 * offsets work as string indexes.
	 */
	String pdf;
	/**
	 * Offsets are listed in cross-reference order, so the list index is the object number.
	 */
	List<Integer> offsets = new ArrayList<Integer>();

	/** An object's text, found through the cross-reference table; streams are inflated. */
	String object(int number) throws Exception {
		// Slices from "N 0 obj" up to the next endobj. For a FlateDecode stream, the declared
		// /Length bytes are inflated and replace the compressed data, while the dictionary text
		// stays as it was.
		int start = offsets.get(number);
		assertTrue(pdf.startsWith(number + " 0 obj\n", start));
		String body = pdf.substring(start, pdf.indexOf("\nendobj", start));
		Matcher stream = Pattern.compile("/Length (\\d+) >>\nstream\n").matcher(body);
		if (body.contains("/FlateDecode") && stream.find()) {
			Inflater inflater = new Inflater();
			inflater.setInput(body.substring(stream.end()).getBytes(StandardCharsets.ISO_8859_1), 0,
					Integer.parseInt(stream.group(1)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Inflates in 4096-byte chunks until the stream end is reached.
			while (!inflater.finished()) {
				out.write(buffer, 0, inflater.inflate(buffer));
			}
			body = body.substring(0, stream.end()) + out.toString("ISO-8859-1");
		}
		return body;
	}

	@Test
	public void eachDrawingPageBecomesAPdfPageWithItsStrokesColoursAndImages() throws Exception {
		final DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		SVGToolTestDrawing.draw(view);
		view.getPageContainer().gotoPage(0);
		final Bitmap photo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		// Alpha 0x80 makes this image half transparent, which sends it to PDF as PNG data with a
		// soft mask.
		photo.eraseColor(0x8000FF00);
		SVGToolTestDrawing.inBackground(new SVGToolTestDrawing.Job() {
			public void run() {
				view.addBitmap(photo);
			}
		});
		List<Node> nodes = view.getLayerContainer().getActiveLayer().getDrawableObjects().getChildren();
		// The drawing's image goes in as JPEG, the half transparent one as PNG with a soft mask.
		((SVGImage) nodes.get(1)).setMime("image/jpeg");
		final File file = folder.newFile("drawing.pdf");
		// Used below to turn drawing pixels into PDF points.
		final float pixelPerPT = view.getPageParameter().getPixelPerPT();
		SVGToolTestDrawing.inBackground(new SVGToolTestDrawing.Job() {
			public void run() throws Exception {
				PdfExporter exporter = new PdfExporter(file.getAbsolutePath(), null, new RectF(0, 0, 600, 500),
						view.getPageParameter(), view.getContext(), view.getPageDecorationColor());
				for (Page page : view.getPageContainer()) {
					exporter.addPage(page);
				}
				exporter.finish();
			}
		});

		pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-1.4\n"));
		// The number after startxref is the byte offset of the cross-reference table.
		Matcher xref = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(pdf);
		assertTrue(xref.find());
		// Each cross-reference entry is a 10-digit offset, a 5-digit generation and n or f.
		Matcher entries = Pattern.compile("(\\d{10}) (\\d{5}) [fn] \n").matcher(pdf);
		entries.region(Integer.parseInt(xref.group(1)), pdf.length());
		while (entries.find()) {
			offsets.add(Integer.parseInt(entries.group(1)));
		}
		assertTrue(object(1).contains("/Type /Catalog /Pages 2 0 R"));
		Matcher kids = Pattern.compile("/Kids \\[(\\d+) 0 R (\\d+) 0 R \\] /Count 2").matcher(object(2));
		assertTrue(kids.find());
		String first = object(Integer.parseInt(kids.group(1)));
		// The media box should be the 600x500 export area divided by pixelPerPT. The regex accepts
		// either an integer or a decimal.
		String size = (int) (600 / pixelPerPT) + "(\\.\\d+)? " + (int) (500 / pixelPerPT) + "(\\.\\d+)?\\]";
		assertTrue(first, Pattern.compile("/MediaBox \\[0 0 " + size).matcher(first).find());

		Matcher contents = Pattern.compile("/Contents (\\d+) 0 R").matcher(first);
		assertTrue(contents.find());
		String page1 = object(Integer.parseInt(contents.group(1)));
		// Drawing pixels are scaled to points, y running down from the page's top.
		assertTrue(page1.startsWith("1 0 0 -1 0 ", page1.indexOf("stream\n") + 7));
		// Red stroke colour, then a uniform scale (the backreference makes x and y equal) applied
		// to the raw pixel coordinates of the red stroke.
		Matcher red = Pattern.compile("1 0 0 RG\nq\n([\\d.]+) 0 0 \\1 0 0 cm\n20 20 m\n200 20 l\n200 120 l\nS\nQ\n")
				.matcher(page1);
		assertTrue(page1, red.find());
		assertEquals(1 / pixelPerPT, Float.parseFloat(red.group(1)), 0.0001f);
		// The half transparent pressure stroke is an outline filled through an alpha state.
		Matcher alpha = Pattern.compile("0 0 1 RG\n(/GS\\d+) gs\nq\n").matcher(page1);
		assertTrue(alpha.find());
		// 0x80 / 255 = 0.50196, used for both stroke and fill alpha.
		assertTrue(pdf.contains("<< /Type /ExtGState /CA 0.50196 /ca 0.50196 >>"));
		// The yellow fill of the ellipse.
		assertTrue(page1.contains("1 1 0 rg\n"));
		// The ellipse is outlined with its own width.
		assertTrue(page1.contains("2 w\n0 0 0 RG\nq\n"));
		assertTrue(page1.contains("(Hello) Tj"));
		assertTrue(page1.contains("(World) Tj"));
		// The 40x30 image is drawn with a negative height to undo the page's y flip.
		assertTrue(page1.contains("q 40 0 0 -30 0 30 cm /Im"));
		assertTrue(pdf.contains("/Width 40 /Height 30 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode"));
		assertTrue(pdf.contains("/Width 20 /Height 10 /ColorSpace /DeviceRGB /BitsPerComponent 8 /SMask"));

		String second = object(Integer.parseInt(kids.group(2)));
		contents = Pattern.compile("/Contents (\\d+) 0 R").matcher(second);
		assertTrue(contents.find());
		String page2 = object(Integer.parseInt(contents.group(1)));
		// The second page holds only the blue line.
		assertTrue(page2.contains("0 0 1 RG\nq\n"));
		assertTrue(page2.contains("cm\n10 300 m\n500 400 l\nS\nQ\n"));
	}

	@Test
	public void anEmptyDrawingPageLeavesItsInputPageAndTheNextPageDrawsOnTheNextInputPage() throws Exception {
		DrawView view = SVGToolTestDrawing.createDrawView(800, 600);
		// The view starts with one empty page; this adds a second page and draws the line on it.
		view.getPageContainer().createAndActivatePage();
		SVGToolTestDrawing.add(view, SVGToolTestDrawing.stroke(PenStyle.DRAW, Color.BLUE, 4, 10, 300, 0, 500, 400, 0));
		PdfExporter exporter = new PdfExporter(folder.newFile("on.pdf").getAbsolutePath(), null,
				new RectF(0, 0, 600, 500), view.getPageParameter(), view.getContext(), view.getPageDecorationColor());
		final List<String> drawn = new ArrayList<String>();
		// Fills the input object map and page list directly so that addPage sends each page's
		// content to the recording pages below.
		exporter.originalObjects = new HashMap<Integer, PDFobj>();
		exporter.originalPages = new ArrayList<PDFobj>();
		for (int i = 0; i < 2; i++) {
			final int input = i;
			exporter.originalPages.add(new PDFobj() {
				public void addPrefixContent(byte[] content, Map<Integer, PDFobj> objects) {}
				// Records the input page index and the content written to it.
				public void addContent(byte[] content, Map<Integer, PDFobj> objects) {
					drawn.add(input + ":" + new String(content, StandardCharsets.ISO_8859_1));
				}
				public void addAlphaGroups(List<GraphicsState> states, Map<Integer, PDFobj> objects) {}
			});
		}
		for (Page page : view.getPageContainer()) {
			exporter.addPage(page);
		}
		assertEquals(2, drawn.size());
		// The line from the second drawing page must land on input page 1.
		assertTrue(drawn.get(1), drawn.get(1).startsWith("1:") && drawn.get(1).contains("500 400 l"));
	}

	@Test
	public void aParagraphOverflowingItsFrameGoesOnInItsColourAndUnderline() throws Exception {
		PDF pdf = new PDF(new ByteArrayOutputStream());
		Font font = new Font(pdf, CoreFont.HELVETICA);
		TextLine line = new TextLine(font, "one two three four five six").setColor(0xFF0000).setUnderline(true);
		// The 60x20 frame cannot hold the whole line, and drawOn returns a frame with the rest.
		// That rest is then drawn on a fresh page.
		TextFrame rest = new TextFrame(Arrays.asList(new Paragraph(line))).setLocation(0, 0).setWidth(60).setHeight(20)
				.drawOn(new com.pdfjet.Page(pdf, new float[] { 100, 100 }));
		com.pdfjet.Page next = new com.pdfjet.Page(pdf, new float[] { 100, 100 });
		rest.setLocation(0, 0).setWidth(60).setHeight(100).drawOn(next);
		String content = new String(next.getContent(), StandardCharsets.ISO_8859_1);
		// The rest must keep the red fill for its text and the red stroke for its underline.
		assertTrue(content, content.contains("1 0 0 rg\nBT ") && content.contains("1 0 0 RG\n"));
	}
}
