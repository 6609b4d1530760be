package com.dalverio.DASignVerify;

/**
 * Base64 without line breaks: a 128-byte signature encodes to exactly 172 bytes.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
