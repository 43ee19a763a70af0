/*
 * Renders drawing pages into a PDF with the PDFjet library. The constructor opens the output file
 * and, when an input PDF is given, reads its objects and page list. Each addPage call picks a
 * target page and rebuilds the pixel-to-point matrix. It then sends every node of the optional
 * decoration container and of the visible stored layers to addElement, which draws images, text,
 * paths and ellipses onto the shared page field. When an input page exists at pageIndex, the new
 * content is attached to that page rather than to a fresh one. finish must be called last to write
 * the read objects and close the document.
 */
package net.soldavia.scribmasterlib.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.GraphicsState;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.PDFobj;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.TextLine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.soldavia.scribmasterlib.page.Layer;
import net.soldavia.scribmasterlib.page.PageDecoration;
import net.soldavia.scribmasterlib.page.PageParameter;
import net.soldavia.scribmasterlib.primitives.PathAction;
import net.soldavia.scribmasterlib.primitives.SMPaint;
import net.soldavia.scribmasterlib.primitives.SMPath;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGEllipse;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;
import net.soldavia.scribmasterlib.svglib.tree.SVGImage;
import net.soldavia.scribmasterlib.svglib.tree.SVGPath;
import net.soldavia.scribmasterlib.svglib.tree.SVGText;

public class PdfExporter implements ExportInterface {

	public static final String TAG = "PDFExporter";
	
	public static final float PTPERMM = 2.835271f;

	// higher number increases text size
	public static final float TEXTBOXSCALE=1.5f;

	protected FileOutputStream fos;
	protected Page page;
	protected String tempPath;
	/**
	 * Built anew in addPage: it shifts by minus the exportRect origin, then scales by pointScale.
	 * Example: left 100 and pixelPerPT 2 map pixel x 300 to (300-100)*0.5 = 100 pt.
	 */
	protected Matrix pixelMatrix = new Matrix();
	/**
	 * The node's own matrix followed by pixelMatrix, replaced for every element so one node's
	 * transform never carries over to the next.
	 */
	protected Matrix combiMatrix = new Matrix();
	protected float width;
	protected float height;
	protected RectF exportRect;
	protected PDF pdf;
	protected Context context;
	protected Matrix exportPdfMatrix = null;
	protected float mirrorX = 1;
	protected float mirrorY = 1;
	float pointScale = 1;
	float tolerance = 0.00001f;
	/**
	 * Both stay null without an input PDF; when they are non-null, addPage draws onto the original
	 * pages instead of creating blank ones.
	 */
	List<PDFobj> originalPages = null;
	Map<Integer,PDFobj> originalObjects = null;
	/**
	 * Index of the next original page to use; advanced once per addPage while it is below the
	 * original page count.
	 */
	int pageIndex=0;
	SVGGroup decoContainer=null;
	/**
	 * True after setGraphicsState applied a translucent state, so that
	 * resetGraphicsStateIfNecessary puts back an opaque one after each drawing pass.
	 */
	boolean graphicsStateSet = false;

	
	PageDecoration pageDecoration;
	protected float pixelPerPT;
	/**
	 * Extra content streams around the original page content: beforeOriginal holds a save that is
	 * prefixed and afterOriginal a restore that is appended, so state changes made by the original
	 * content end before the new drawing.
	 */
	protected Page beforeOriginal;
	protected Page afterOriginal;

	/**
	 * Create a new pdf export
	 * 
	 * @param filename
	 *            the filename to export to
	 * @param inputPdf
	 *            an optional pdf whose pages are drawn upon, may be null
	 */

	public PdfExporter(String filename, String inputPdf, RectF exportRect, PageParameter pageParameter, Context context, Paint decoPaint)
			throws Exception {
		// Page size in points is the export rectangle divided by pixelPerPT. Example: 1190x1684 px
		// at 2 px/pt gives a 595x842 pt page.
		pixelPerPT = pageParameter.getPixelPerPT();
		fos = new FileOutputStream(filename);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		height = exportRect.height() / pixelPerPT;
		width = exportRect.width() / pixelPerPT;
		this.exportRect=exportRect;

		pdf = new PDF(bos);
		pointScale = 1/pixelPerPT;

		// Only the colour and stroke width of decoPaint are copied into the SMPaint used for the
		// decoration nodes.
		if(pageParameter.isExportPageDeco()){
			SMPaint deco = new SMPaint();
	        deco.setColor(decoPaint.getColor());
	        deco.setStrokeWidth(decoPaint.getStrokeWidth());
	        pageDecoration = new PageDecoration(pageParameter);
			decoContainer = pageDecoration.createDecoContainer(deco, exportRect);
		}
		// The objects read here are kept so that finish can write them back into the output
		// together with the new content.
		if(inputPdf!=null){
		    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputPdf));
			originalObjects = pdf.read(bis);
			bis.close();
			originalPages = pdf.getPageObjects(originalObjects);
		}
		this.context=context;
	}

	/**
	 * get the matrix describing the pdf export transformation within the pixel-scale
	 * @return the matrix
	 */
	public Matrix getExportPdfMatrix() {
		return exportPdfMatrix;
	}

	/**
	 * set the matrix describing the pdf export transformation within the pixel-scale
	 * @param exportPdfMatrix
	 */
	public void setExportPdfMatrix(Matrix exportPdfMatrix) {
		this.exportPdfMatrix = exportPdfMatrix;
	}

	/**
	 * get the original pdf pages (only if input was defined)
	 * @return
	 */
	public List<PDFobj> getPages() {
		return originalPages;
	}

	public static final int STROKE_LOOP = 1;
	public static final int FILL_LOOP = 0;

	@Override
	public void addElement(Node node) throws Exception {
		SMPaint fill = node.getFillPaint();
		SMPaint stroke = node.getStrokePaint();
		float[] matrixValues = new float[9];
		combiMatrix = new Matrix(node.getMatrix());
		combiMatrix.postConcat(pixelMatrix);
		SMPath path=null;
		if(node instanceof SVGPath){
			// A filled-form export path is an outline to be filled with the stroke colour, so the
			// stroke paint takes the place of the fill.
			path = ((SVGPath) node).getPath().getSaveReadyPath(stroke, 1, true);
			if (path.isFilledFormExportPath()) {
				fill = stroke;
			}
		}
		if (fill != null) {
			page.setBrushColor(fill.getColor());
		}
		if (node instanceof SVGImage) {
			SVGImage image = (SVGImage) node;
			// The image is written to a fixed cache file that is deleted first. A cached bitmap
			// becomes JPEG when isBetterUseJPG is set, and PNG otherwise. imageType is 1 for PNG
			// data and 0 for everything else.
			File out = new File(context.getCacheDir() + File.separator
					+ "tempimage");
			out.delete();
			BufferedOutputStream bous = new BufferedOutputStream(
					new FileOutputStream(out));
			BufferedInputStream bis = null;
			int imageType=0;
			boolean success = false;
			if (image.getCacheBitmap() != null) {
				if (image.isBetterUseJPG()) {
					success = image.getCacheBitmap().compress(
							Bitmap.CompressFormat.JPEG, 95, bous);
					bous.close();
				} else {
					success = image.getCacheBitmap().compress(Bitmap.CompressFormat.PNG,
							95, bous);
					bous.close();
					imageType = 1;
				}
				if (out.exists()) {
					bis = new BufferedInputStream(new FileInputStream(out));
				}
			} else {
				// Without a cached bitmap the image file is read directly, and only a ".png"
				// suffix selects type 1.
				if (image.getPath() != null && new File(image.getPath()).exists()) {
				    if (image.getPath().endsWith(".png")){
				        imageType = 1;
				    }
				    bis = new BufferedInputStream(new FileInputStream(
							image.getPath()));
				    success = true;
				}
			}
			// The image is embedded only when an input stream exists and compression or file
			// lookup succeeded; otherwise the node is silently skipped.
			if (bis != null && success) {
				Image pdfImage;
				pdfImage = new Image(pdf, bis, imageType);
				page.save();
				combiMatrix.getValues(matrixValues);
				page.transform(matrixValues);

				pdfImage.drawOn(page);
				page.restore();

			}
		} else if(node instanceof SVGText){
			SVGText textRenderer = (SVGText) node;
			// Each line is drawn in Helvetica at the node's x, with y moved down by the line
			// height of the whole text per line. Example: y 50 and line height 20 put three lines
			// at 50, 70 and 90.
			Font font = new Font(pdf, CoreFont.HELVETICA);
			font.setSize(textRenderer.getTextSize());
			int yOffset = 0;
			for(String line : textRenderer.getLines()){
				TextLine text = new TextLine(font);
				
				text.setLocation(textRenderer.getX(), textRenderer.getY()+yOffset);
				yOffset+=textRenderer.getLineHeight(textRenderer.getText());
				text.setText(line);
				page.save();
				combiMatrix.getValues(matrixValues);
				page.transform(matrixValues);
				text.drawOn(page);
				page.restore();
			}
		}
		else {
			// round caps and joins
			page.setLineCapStyle(1);
			page.setLineJoinStyle(1);
			// Pass 0 (FILL_LOOP) fills and pass 1 (STROKE_LOOP) strokes, so an outline is always
			// painted on top of its fill.
			for (int i = 0; i < 2; i++) {
				if (path != null || node instanceof SVGEllipse) {
					// A filled-form path is drawn with pen width 0 and a copy of the stroke paint
					// as fill, because its shape already includes the stroke width.
					if (path != null && path.isFilledFormExportPath()) {
						fill = new SMPaint(stroke);
						page.setPenWidth(0);
					} else {
						if (stroke != null) {
							page.setPenWidth(stroke.getStrokeWidth());
						}
					}
				}
				// The stroke pass is skipped when there is no stroke paint, or for filled-form
				// paths that the fill pass has already painted.
				if (i == STROKE_LOOP) {
					if (stroke == null) {
						continue;
					}
					if (path != null && path.isFilledFormExportPath()) {
						continue;
					}
					page.setPenColor(stroke.getColor());
					setGraphicsState(stroke);
					
				}
				// In the fill pass a filled-form path uses the stroke colour and alpha; any other
				// path is skipped when it has no fill. Ellipses are not skipped here; their fill
				// is guarded further down.
				if (i == FILL_LOOP) {
					if (path != null) {
						if (path.isFilledFormExportPath() && stroke != null) {
							page.setPenColor(stroke.getColor());
							setGraphicsState(stroke);
						} else {
							if (fill == null) {
								continue;
							}
							page.setPenColor(fill.getColor());
							setGraphicsState(fill);
						}
					}
				}
				if (path != null) {
					page.save();
					combiMatrix.getValues(matrixValues);
					page.transform(matrixValues);
					boolean closed = false;
					// Path actions are replayed in order; quadratic segments become cubic ones by
					// passing the single control point twice.
					for (PathAction action : path.getImmutableActions()) {
						switch (action.getType()) {
						case MOVE_TO:
							page.moveTo(action.getDestX(), action.getDestY());
							break;
						case LINE_TO:
							page.lineTo(action.getDestX(), action.getDestY());
							break;
						case CUBIC_TO:
							page.bezierCurveTo(new Point(action.x, action.y),
									new Point(action.x2, action.y2), new Point(
											action.getDestX(), action
													.getDestY()));
							break;
						case QUAD_TO:
							page.bezierCurveTo(new Point(action.x, action.y),
									new Point(action.x, action.y), new Point(
											action.getDestX(), action
													.getDestY()));
							break;
						// CLOSE is only emitted in the stroke pass, where it also marks the path
						// as closed; the fill pass ignores it.
						case CLOSE:
							if (i != FILL_LOOP) {
								closed = true;
								page.closePath();
							}
							break;
						default:
							break;
						}

					}
					// In the stroke pass, a path without a CLOSE action is stroked with strokePath
					// when it has no fill and goes through closePath otherwise.
					if (!closed && i == STROKE_LOOP) {
						if (fill == null) {
							page.strokePath();
						}else{
							page.closePath();
						}
					}
					if (i == FILL_LOOP) {
							page.fillPath();
					}
					page.restore();
				} else {// ellipse
					// Centre and radii come from the ellipse's bounding rectangle. Example:
					// RectF(10,20,50,40) gives centre (30,30) and radii 20 and 10.
					if (node instanceof SVGEllipse) {
						SVGEllipse ellipse = (SVGEllipse) node;
						RectF rectF = new RectF(ellipse.getEllipse());
						page.save();
						combiMatrix.getValues(matrixValues);
						page.transform(matrixValues);
						if (i == STROKE_LOOP) {
							page.drawEllipse(rectF.centerX(), rectF.centerY(),
									rectF.width() / 2, rectF.height() / 2);
						} else {
							if (fill != null) {
								page.fillEllipse(rectF.centerX(), rectF
										.centerY(), rectF.width() / 2, rectF
										.height() / 2);
							}
						}
						page.restore();
					}
				}
				// Resetting after each pass stops a translucent fill from also making the
				// following stroke or node translucent.
				resetGraphicsStateIfNecessary();
			}
		}
	}

	protected void setGraphicsState(SMPaint paint) throws IOException {
		GraphicsState gs=new GraphicsState();
		// Paint alpha 0-255 becomes a PDF fraction, e.g. 128 gives about 0.502. Both stroke (CA)
		// and fill (ca) alpha are set, and a state is written only for paints that are not fully
		// opaque.
		float alpha=paint.getAlpha()/255f;
		if(alpha!=1){
			gs.set_CA(alpha);
			gs.set_ca(alpha);
			page.setGraphicsState(gs, pdf);
			graphicsStateSet=true;
		}
	}
	
	protected void resetGraphicsStateIfNecessary() throws IOException {
		if(graphicsStateSet){
			page.setGraphicsState(new GraphicsState(), pdf);
			graphicsStateSet=false;
		}
	}

	@Override
	public void finish() {
		try {
			if(originalPages!=null){
				pdf.addObjects(originalObjects);
			}
			pdf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addPage(net.soldavia.scribmasterlib.page.Page addPage) throws Exception {
		boolean addContent=false;
		if(addPage.getLayers().size()>1||!addPage.getActiveLayer().isEmpty()){
			addContent=true;
		}
		if (originalPages != null&&pageIndex<originalPages.size()) {
			if (!addContent) {
				pageIndex++;
				return;
			}
			page = new Page(pdf,originalObjects,originalPages.get(pageIndex));
			beforeOriginal = new Page(pdf,originalObjects,originalPages.get(pageIndex));
			beforeOriginal.save();
			afterOriginal = new Page(pdf,originalObjects,originalPages.get(pageIndex));
			afterOriginal.restore();
		}else{
			page = new Page(pdf, new float[] {width, height});
		}
		pixelMatrix = new Matrix();
		pixelMatrix.postTranslate(-exportRect.left, -exportRect.top);
		pixelMatrix.postScale(pointScale, pointScale);
		// Decoration nodes are drawn before the layers, so layer content lies on top of them.
		if(decoContainer!=null){
			for (Node node : decoContainer) {
					addElement(node);
			}		}
		for(Layer layer: addPage.getLayers()){
			if(!(layer.isVisible()&&layer.isStoreLayer())){
				continue;
			}
			for (Node node : layer.getDrawableObjects()) {
				addElement(node);
			}
		}
		// The new content is attached in a fixed order: the save stream before the original
		// content, then the restore stream, then the drawing. The alpha states collected by pdf
		// are also registered so the graphics states used on the page resolve.
		if (originalPages != null&&pageIndex<originalPages.size()) {
			PDFobj pagePDF = originalPages.get(pageIndex);
			if (addContent) {
				pagePDF.addPrefixContent(beforeOriginal.getContent(), originalObjects);
				pagePDF.addContent(afterOriginal.getContent(), originalObjects);
				pagePDF.addContent(page.getContent(), originalObjects);
				pagePDF.addAlphaGroups(pdf.getStates(), originalObjects);
			}
			pageIndex++;
		}	
	}
}
