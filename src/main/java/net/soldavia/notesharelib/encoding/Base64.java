/*
 * Puts the JDK codec behind the encoder and decoder interfaces. The static methods do the work,
 * and the instance methods route to them and wrap bad input in checked exceptions. Encoding adds
 * no line breaks.
 */
package net.soldavia.notesharelib.encoding;

/**
 * Base64 codec (RFC 4648, standard alphabet) handing on to the JDK's {@link java.util.Base64}.
 */
public class Base64 implements BinaryEncoder, BinaryDecoder {

	public static String encodeBase64String(byte[] binaryData) {
		return java.util.Base64.getEncoder().encodeToString(binaryData);
	}

	/** Decodes Base64 data; line breaks and other characters outside the alphabet are ignored. */
	public static byte[] decodeBase64(byte[] base64Data) {
		return java.util.Base64.getMimeDecoder().decode(base64Data);
	}

	@Override
	public byte[] encode(byte[] source) {
		return java.util.Base64.getEncoder().encode(source);
	}

	@Override
	public byte[] decode(byte[] pArray) throws DecoderException {
		try {
			return decodeBase64(pArray);
		} catch (IllegalArgumentException e) {
			// The MIME decoder still rejects bad padding with IllegalArgumentException; it becomes
			// a checked DecoderException that keeps the cause.
			throw new DecoderException(e.getMessage(), e);
		}
	}

	@Override
	public Object encode(Object source) throws EncoderException {
		if (!(source instanceof byte[])) {
			// Anything but a byte array, null included, is rejected.
			throw new EncoderException("Parameter supplied to Base64 encode is not a byte[]", null);
		}
		return encode((byte[]) source);
	}

	@Override
	public Object decode(Object source) throws DecoderException {
		if (source instanceof byte[]) {
			return decode((byte[]) source);
		} else if (source instanceof String) {
			// A String is turned into bytes with the platform default charset before decoding.
			return decode(((String) source).getBytes());
		}
		throw new DecoderException("Parameter supplied to Base64 decode is not a byte[] or a String", null);
	}
}
