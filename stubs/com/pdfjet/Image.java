/*
 * Reads the whole stream and turns it into an image object in the PDF as soon as it is
 * constructed; this stub has no location or scale for the drawing, unlike PDFjet's Image, which
 * offers setLocation and scaleBy to place and size it.
 */
package com.pdfjet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small replacement for the PDF library's image, written from its callers: a JPEG (type 0) is
 * embedded as it is (DCTDecode); a PNG (type 1) is decoded to RGB samples with its alpha as a
 * soft mask. The image is drawn at the origin, one unit per pixel.
 */
public class Image {

	public static final int JPG = 0;
	public static final int PNG = 1;

	protected String name;
	protected int width;
	protected int height;

	public Image(PDF pdf, InputStream in, int imageType) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		byte[] data = bytes.toByteArray();
		int object;
		if (imageType == JPG) {
			int components = readJpegSize(data);
			String colorSpace = components == 1 ? "/DeviceGray"
					: components == 4 ? "/DeviceCMYK /Decode [1 0 1 0 1 0 1 0]" : "/DeviceRGB";
			object = pdf.addStream("/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
					+ " /ColorSpace " + colorSpace + " /BitsPerComponent 8 /Filter /DCTDecode", data, false);
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				throw new IOException("unreadable image");
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			byte[] rgb = new byte[pixels.length * 3];
			byte[] alpha = new byte[pixels.length];
			boolean opaque = true;
			for (int i = 0; i < pixels.length; i++) {
				rgb[3 * i] = (byte) (pixels[i] >> 16);
				rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
				rgb[3 * i + 2] = (byte) pixels[i];
				alpha[i] = (byte) (pixels[i] >>> 24);
				opaque &= (pixels[i] >>> 24) == 0xFF;
			}
			String size = "/Type /XObject /Subtype /Image /Width " + width + " /Height " + height;
			String mask = "";
			if (!opaque) {
				mask = " /SMask " + pdf.addStream(size + " /ColorSpace /DeviceGray /BitsPerComponent 8", alpha, true)
						+ " 0 R";
			}
			object = pdf.addStream(size + " /ColorSpace /DeviceRGB /BitsPerComponent 8" + mask, rgb, true);
		}
		name = pdf.imageName(object);
	}

	/**
	 * Width and height from the frame header; returns the number of colour components.
	 */
	protected int readJpegSize(byte[] data) throws IOException {
		int i = 2;
		while (i + 9 < data.length) {
			if ((data[i] & 0xFF) != 0xFF) {
				break;
			}
			int marker = data[i + 1] & 0xFF;
			if (marker == 0xFF) {
				i++;
				continue;
			}
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				height = ((data[i + 5] & 0xFF) << 8) | (data[i + 6] & 0xFF);
				width = ((data[i + 7] & 0xFF) << 8) | (data[i + 8] & 0xFF);
				return data[i + 9] & 0xFF;
			}
			i += 2 + (((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF));
		}
		throw new IOException("no JPEG frame header");
	}

	public void drawOn(Page page) {
		page.append("q " + width + " 0 0 " + (-height) + " 0 " + height + " cm " + name + " Do Q\n");
	}
}
