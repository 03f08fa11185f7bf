/*
 * Decodes packed BCD bytes where each nibble is one decimal digit, a 0xF nibble counts as zero and
 * any other nibble above 9 makes the result -1. The two-byte form decodes each byte and combines
 * them as hundreds and units. decUnsignedShort joins two bytes as a big-endian unsigned 16-bit
 * value.
 */
package jk.utils;

public class BCDCodec {
	/* {@summary}- BCD(8421)解码：b7b6b5b4-b3b2b1b0  (0xff可以表示0-99)
	 * 
	 * @param bcd8421
	 * @return decoded value
	 */
	public static byte bcd8421Decode(byte bcd8421) {
		int h = (bcd8421 >> 4) & 0x0f;
		if (h==15) {
			h = 0;
		} else if (h > 9) {
			return -1;
		}

		int l = bcd8421 & 0x0f;
		if (l==15) {
			l=0;
		} else if (l>9) {
			return -1;
		}

		return (byte) (h * 10 + l);
	}

	/* {@summary}- BCD(8421)解码：b7b6b5b4-b3b2b1b0  (0xffff可以表示0-9999)
	 * 
	 * @param hv
	 * @param lv
	 * @return -1(错误)或解码值。
	 */
	public static int bcd8421Decode(byte hv, byte lv) {
		int h = bcd8421Decode(hv);
		if (h < 0) {
			return -1;
		}
		int l = bcd8421Decode(lv);
		if (l < 0) {
			return -1;
		}
		// Example: 0x12, 0x34 gives 12 * 100 + 34 = 1234, while 0xFE, 0xF1 gives -1 because 0xE is
		// not a digit.
		return h * 100 + l;
	}
	
	public static int decUnsignedShort(byte hv, byte lv) {
		int v = hv & 0xff;
		v <<= 8;
		v|=lv&0xff;
		return v;
	}
	
	public static void main(String[] args) {
		System.out.println(BCDCodec.bcd8421Decode((byte)0xff, (byte)0xf0));
		System.out.println(BCDCodec.bcd8421Decode((byte)0xfe, (byte)0xf1));
		System.out.println(BCDCodec.bcd8421Decode((byte)0x01, (byte)0x01));
	}
}
