package net.soldavia.notesharelib.encoding;

/**
 * Defines common decoding methods for byte array decoders.
 */
public interface BinaryDecoder extends Decoder {

	/**
	 * Decodes a byte array and returns the results as a byte array.
	 *
	 * @param pArray
	 *            A byte array which has been encoded.
	 * @return A byte array containing the decoded data.
	 * @throws DecoderException
	 *             A decoder exception can be used to throw any kind of failure
	 *             that occurs during decoding.
	 */
	byte[] decode(byte[] pArray) throws DecoderException;

}
