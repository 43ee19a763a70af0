/*
 * XORs the bytes of a text with a repeating key and carries the result as Base64; decode reverses
 * encode because XOR with the same key restores each byte.
 */
package net.soldavia.notesharelib;

import net.soldavia.notesharelib.encoding.Base64;

/**
 * XOR with a repeating key, carried as Base64 text.
 */
public class CryptoTools {

	public static byte[] xorWithKey(byte[] a, byte[] key) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			// With a 3-byte key, byte 4 uses key byte 1 (4 % 3).
			out[i] = (byte) (a[i] ^ key[i % key.length]);
		}
		return out;
	}

	public static String encode(String s, String key) {
		return Base64.encodeBase64String(xorWithKey(s.getBytes(), key.getBytes()));
	}

	public static String decode(String s, String key) {
		return new String(xorWithKey(Base64.decodeBase64(s.getBytes()), key.getBytes()));
	}
}
