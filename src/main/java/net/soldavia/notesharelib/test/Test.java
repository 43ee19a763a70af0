/*
 * Runs a console check of CryptoTools and Base64: it XORs a byte string with a key, Base64-encodes
 * and prints the result, XORs that encoded text with the key and decodes it, then prints the
 * output of encode followed by decode with the same key.
 */
package net.soldavia.notesharelib.test;

import net.soldavia.notesharelib.CryptoTools;
import net.soldavia.notesharelib.encoding.Base64;

public class Test {

	public static void main(String[] args) {
		byte[] k2=CryptoTools.xorWithKey("abcde".getBytes(), "abcde".getBytes());
		String gKey=Base64.encodeBase64String(k2);
		System.out.println(gKey);
		byte[] xoredGkey=CryptoTools.xorWithKey(gKey.getBytes(), "abcde".getBytes());
		byte[] decodeBase64 = Base64.decodeBase64(xoredGkey);
		System.out.println(new String(decodeBase64));
		String encode = CryptoTools.encode("abcde", "abcde");
		System.out.println(encode);
		String decode = CryptoTools.decode(encode, "abcde");
		System.out.println(decode);
		
	}

}
