package com.privavik.codetogether.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates random strings (session ids, passwords, payload ids) from a symbol set; the
 * default set is URL-safe alphanumerics, so results can go straight into URLs and URIs.
 */
public class RandomString {

	private static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final String lower = upper.toLowerCase();

	private static final String digits = "0123456789";

	/**
	 * Default symbols. The order matters: team code signatures index into it
	 * ({@link TeamCodeService}).
	 */
	public static final String alphanum = upper + lower + digits;

	private static final Random secureRandom = new SecureRandom();

	private final Random random;

	private final char[] symbols;

	private final char[] buf;

	public RandomString(int length) {
		this(length, alphanum);
	}

	public RandomString(int length, String symbols) {
		// One symbol would always give the same string, so at least two symbols are required.
		if (length < 1) {
			throw new IllegalArgumentException("length < 1: " + length);
		}
		if (symbols == null || symbols.length() < 2) {
			throw new IllegalArgumentException("at least two symbols are needed");
		}
		// All instances share the one SecureRandom.
		this.random = secureRandom;
		this.symbols = symbols.toCharArray();
		this.buf = new char[length];
	}

	/**
	 * A new random string of the configured length. Instances are shared by callers, so
	 * generation is synchronized on the instance buffer.
	 */
	public String nextString() {
		// buf belongs to this instance, so only callers of the same instance wait for each other.
		// new String copies buf, so later calls do not change strings already returned.
		synchronized (buf) {
			for (int idx = 0; idx < buf.length; ++idx) {
				buf[idx] = symbols[random.nextInt(symbols.length)];
			}
			return new String(buf);
		}
	}
}
