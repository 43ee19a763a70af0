package net.soldavia.notesharelib.encoding;

/**
 * Thrown when a {@link Decoder} fails to decode its input.
 */
public class DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
