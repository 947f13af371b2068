/*
 * Each byte shifts the total left by eight bits, so {0x01, 0x02} gives 258 and an empty array
 * gives 0.
 */
package com.zaltevo.utils;

public class ActivityReader {

	/**
	 * Reads the 2- and 4-byte length fields of the homework package: big-endian, unsigned bytes.
	 */
	public static int byteArrayToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}
}
