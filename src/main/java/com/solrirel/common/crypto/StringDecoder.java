/*
 * A class that cannot be instantiated, holding one static method, decode, which hands back exactly
 * the reference it receives, null included, with no copy and no change.
 */
package com.solrirel.common.crypto;

/**
 * Stands where the program hid some of its own strings. It decodes nothing: every text is returned
 * as it is given, so code that needs a hidden string gets the encoded form and takes its own error
 * path.
 */
public final class StringDecoder {

	private StringDecoder() {
	}

	/**
	 * Returns the given text unchanged.
	 */
	public static String decode(String encoded) {
		return encoded;
	}
}
