package net.soldavia.notesharelib.encoding;

/**
 * Thrown when an {@link Encoder} fails to encode its input.
 */
public class EncoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
