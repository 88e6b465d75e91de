/*
 * Builds 21-character strings, drawing each character from the 62 letters and digits with a
 * SecureRandom; one instance can serve every call.
 */
package com.solmerix.hq.utils;

import java.security.SecureRandom;

/**
 * Makes random alphanumeric strings, used for fresh task ids.
 */
public class RandomString {

	private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int LENGTH = 21;

	private final SecureRandom random = new SecureRandom();

	public String nextString() {
		char[] chars = new char[LENGTH];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
		}
		return new String(chars);
	}
}
