/*
 * Checks that CryptoTools.decode with the same key gives back what CryptoTools.encode made, once
 * with a text used as its own key and once with a longer text and a shorter key.
 */
package net.soldavia.notesharelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CryptoToolsTest {

	@Test
	public void encodeThenDecodeWithTheSameKeyGivesTheTextBack() {
		String encoded = CryptoTools.encode("abcde", "abcde");
		assertEquals("AAAAAAA=", encoded);
		assertEquals("abcde", CryptoTools.decode(encoded, "abcde"));
		String other = CryptoTools.encode("a longer text", "key");
		assertNotEquals("a longer text", other);
		assertEquals("a longer text", CryptoTools.decode(other, "key"));
	}
}
