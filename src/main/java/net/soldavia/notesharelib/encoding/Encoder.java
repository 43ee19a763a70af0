package net.soldavia.notesharelib.encoding;

/**
 * Provides the highest level of abstraction for Encoders.
 * <p>
 * This is the sister interface of {@link Decoder}. Every implementation of Encoder provides this
 * generic interface which can be used to provide generic encoding services.
 * </p>
 * <p>
 * Allows a user to pass a generic Object to any Encoder implementation in the codec package.
 * </p>
 * <p>
 * One of the two interfaces at the center of the codec package.
 * </p>
 */
public interface Encoder {

    /**
     * Encodes an Object using the Encoder algorithm. This method is provided in order to satisfy the requirements of
     * the Encoder interface, and will throw an EncoderException if the supplied object cannot be encoded or if the
     * parameter is null.
     * 
     * @param source
     *                   the object to encode
     * @return an 'encoded' Object
     * @throws EncoderException
     *                          an encoder exception is thrown if the encoder experiences a failure condition during
     *                          the encoding process.
     */
    Object encode(Object source) throws EncoderException;
}
