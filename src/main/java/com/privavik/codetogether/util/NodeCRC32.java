package com.privavik.codetogether.util;

/**
 * CRC-32 (the zlib/PNG polynomial, reflected 0xEDB88320) that can be chained like Node's crc32
 * with a previous value: crc32l(b, crc32l(a, 0)) equals the checksum of a followed by b. The
 * result is the signed 32-bit value, as the JavaScript clients compare it.
 */
public class NodeCRC32 {

	private static final int[] TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			TABLE[n] = c;
		}
	}

	/**
	 * Continues the checksum previousCrc (0 to start) over data.
	 */
	public int crc32l(byte[] data, int previousCrc) {
		// Inverting the previous result undoes the final inversion of the last call, which is what
		// makes chaining work; starting from 0 gives the usual all-ones register.
		int crc = ~previousCrc;
		for (byte b : data) {
			// The mask keeps the sign-extended byte inside the table's 0..255 range.
			crc = TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}
}
