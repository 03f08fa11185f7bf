/*
 * Sets or clears a single bit of an int and renders byte ranges as hex, two lowercase digits per
 * byte with negative bytes included. The shorter hexEnc overloads cover the rest of the array or
 * the whole array.
 */
package jk.utils;

public class HexUtil {
	public static int ClearBit(int holder, int bit) {
		int mask = 0x1 << bit;
		return holder & ~mask;
	}

	public static int SetBit(int holder, int bit) {
		int mask = 0x1 << bit;
		return holder | mask;
	}

	public static String hexEnc(byte[] buf, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++) {
			sb.append(String.format("%02x", buf[i]));
		}
		return sb.toString();
	}

	public static String hexEnc(byte[] buf, int offset) {
		return hexEnc(buf, offset, buf.length - offset);
	}

	public static String hexEnc(byte[] buf) {
		return hexEnc(buf, 0, buf.length);
	}
}
