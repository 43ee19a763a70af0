/*
 * MIME type strings for SVG, PNG and PDF, and for the HWSM format, which is sent as XML.
 */
package net.soldavia.scribmasterlib.export;

public interface MimeTypes {
	public static final String MIME_SVG = "image/svg+xml";

	public static final String MIME_PNG = "image/png";

	public static final String MIME_PDF = "application/pdf";

	public static final String MIME_HWSM = "application/xml";
}
