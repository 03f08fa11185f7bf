/*
 * Computes 16-bit CRCs over byte arrays. The public path is the Modbus RTU form, which starts the
 * register at 0xFFFF, uses generator 0xA001 and shifts right one bit at a time; helpers append
 * that CRC low byte first or return it as hex text. Package-level variants start from zero with
 * generator 0x1021, either feeding nibbles through 16-entry tables or shifting left bit by bit.
 * ieee754_32 rebuilds a single-precision float from four bytes, most significant first.
 */
package jk.utils;

import org.apache.commons.codec.binary.Hex;

public class CRC16 {
    //取第一个字节，运算4次，再对第二字节同样运算4次,计算顺序依次拉高字节
    //TB0~TB15 :=0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef;
    static short[] CRC16_4_TB = {
            (short) 0x0000, (short) 0x1021, (short) 0x2042, (short) 0x3063, (short) 0x4084, (short) 0x50a5,
            (short) 0x60c6, (short) 0x70e7, (short) 0x8108, (short) 0x9129, (short) 0xa14a, (short) 0xb16b,
            (short) 0xc18c, (short) 0xd1ad, (short) 0xe1ce, (short) 0xf1ef
    };

    /**
     * Initial register and generator for the Modbus RTU CRC; crc16 takes both as parameters
     * instead.
     */
    final static int MODBUS_REG = 0xFFFF, MODBUS_GEN = 0xA001;

    /**
     * Right-shifting CRC: each byte is XORed into the low eight bits, then eight shifts follow,
     * each XORing in gen when the bit shifted out was 1.
     */
    static int crc16(int reg, int gen, byte[] dat) {
        int crc_reg = reg;
        int crc_gen = gen;
        int j;
        int l = dat.length;
        for (int i = 0; i < l; i++) {
            crc_reg = (dat[i] & 0xff) ^ crc_reg;
            for (j = 8; j > 0; j--) {
                if ((crc_reg & 0x0001) == 1) {
                    crc_reg >>= 1;
                    crc_reg ^= crc_gen;
                } else {
                    crc_reg >>= 1;
                }
            }
        }
        return crc_reg;
    }

    public static int modbus_crc16_rtu(byte[] dat) {
        return modbus_crc16_rtu(dat, 0, dat.length);
    }

    public static int modbus_crc16_rtu(byte[] dat, int offset, int len) {
        int crc_reg = MODBUS_REG;
        int crc_gen = MODBUS_GEN;
        for (int i = offset; i < offset + len; i++) {
            crc_reg = (dat[i] & 0xff) ^ crc_reg;
            for (int j = 8; j > 0; j--) {
                if ((crc_reg & 0x0001) == 1) {
                    crc_reg >>= 1;
                    crc_reg ^= crc_gen;
                } else {
                    crc_reg >>= 1;
                }
            }
        }
        // Only dat[offset] to dat[offset+len-1] are read, and the mask keeps the result within 16
        // bits.
        return crc_reg & 0xFFFF;
    }

    /**
     * cmd must be an even-length hex string. The CRC becomes four lowercase hex digits, high byte
     * first, and firstLow swaps the two pairs, e.g. "1234" becomes "3412", which is the
     * low-byte-first order that pad_modbus_crc16 writes.
     */
    public static String calCrc16(String cmd, boolean firstLow) throws Exception {
        byte[] buf = Hex.decodeHex(cmd.toCharArray());
        int crc = CRC16.modbus_crc16_rtu(buf);
        String c = String.format("%04x", crc);
        if (firstLow) {
            c = c.replaceFirst("([0-9a-fA-F]{2})([0-9a-fA-F]{2})", "$2$1");
        }
        return c;
    }

    /**
     * The last two bytes of buf are reserved for the CRC. It is computed over everything before
     * them and written low byte first, so buf needs a length of at least 2.
     */
    public static void pad_modbus_crc16(byte[] buf) {
        int crc = modbus_crc16_rtu(buf, 0, buf.length - 2);
        buf[buf.length - 2] = (byte) (crc & 0xff);
        buf[buf.length - 1] = (byte) ((crc >> 8) & 0xff);
    }

    /**
     * d3..d0 are unsigned byte values, with d3 holding the sign bit. A nonzero exponent e adds the
     * implicit leading 1 to the 24-bit mantissa, while an e of 0 is scaled as if e were 1. The
     * value is m * 2^(max(e,1) - 150); e.g. 42 c9 70 a3 gives e = 133 and m = 0xC970A3, about
     * 100.72.
     */
    public static double ieee754_32(int d3, int d2, int d1, int d0) {
        byte s = (byte) (d3 >> 7);
        int e = (d3 << 1 | d2 >> 7) & 0xff;
        int m = e == 0 ? d2 : d2 | 0x80;
        m = m << 8 | d1;
        m = m << 8 | d0;
        double v = Math.pow(2, Math.max(e, 1) - 127 - 23) * m;
        v *= Math.pow(-1, s);
        return v;
    }

    /**
     * Same CRC as modbus_crc16_rtu, returned as two bytes low byte first, ready to append after a
     * frame.
     */
    public static byte[] modbus_crc16_rtu_B2(byte[] dat, int offset, int len) {
        int crc = modbus_crc16_rtu(dat, offset, len);
        return new byte[]{
                (byte) (crc & 0xff),
                (byte) ((crc >> 8) & 0xff)
        };
    }

    /**
     * Consumes each byte as its high nibble, then its low nibble. The register's top four bits are
     * XORed with the data nibble to index CRC16_4_TB, and the entry is XORed into the register
     * after a 4-bit left shift. Entry i is the carry-less product of i and 0x1021, e.g. entry 3 =
     * 0x2042 ^ 0x1021 = 0x3063.
     */
    static int cal_crc16_bit4(byte[] dat) {
        int crc_reg = 0, crc_upper4 = 0;
        for (int i = 0; i < dat.length; i++) {
            // 1th 4bit
            crc_upper4 = (crc_reg >>> 12) & 0xf;
            crc_reg = (crc_reg << 4) & 0xfff0;
            crc_upper4 ^= ((dat[i] >> 4) & 0xf);
            crc_reg ^= CRC16_4_TB[crc_upper4];
            // 2th 4bit
            crc_upper4 = (crc_reg >>> 12) & 0xf;
            crc_reg = (crc_reg << 4) & 0xfff0;
            crc_upper4 ^= (dat[i] & 0xf);
            crc_reg ^= CRC16_4_TB[crc_upper4];
            crc_reg &= 0xffff;
        }
        return crc_reg;
    }

    static short[] CRC16_TB = {
            (short) 0x40BF, (short) 0x807E, (short) 0x813E, (short) 0x41FF,
            (short) 0x83BE, (short) 0x437F, (short) 0x423F, (short) 0x82FE,
            (short) 0x86BE, (short) 0x467F, (short) 0x473F, (short) 0x87FE,
            (short) 0x45BF, (short) 0x857E, (short) 0x843E, (short) 0x44FF
    };
    /**
     * Same nibble loop as cal_crc16_bit4, but it indexes CRC16_TB instead of CRC16_4_TB.
     */
    static int cal_crc16(byte[] dat) {
        int crc_reg = 0, crc_upper4 = 0;
        for (int i = 0; i < dat.length; i++) {
            // 1th 4bit
            crc_upper4 = (crc_reg >>> 12) & 0xf;
            crc_reg = (crc_reg << 4) & 0xfff0;
            crc_upper4 ^= ((dat[i] >> 4) & 0xf);
            crc_reg ^= CRC16_TB[crc_upper4];
            // 2th 4bit
            crc_upper4 = (crc_reg >>> 12) & 0xf;
            crc_reg = (crc_reg << 4) & 0xfff0;
            crc_upper4 ^= (dat[i] & 0xf);
            crc_reg ^= CRC16_TB[crc_upper4];
            crc_reg &= 0xffff;
        }
        return crc_reg;
    }

    /**
     * For each bit of each byte, most significant bit first, the register shifts left and XORs in
     * 0x1021 when bit 15 was set, then XORs 0x1021 again when the data bit is 1. Bits above 16
     * pile up in the int but never reach bit 15, so only the final mask trims them.
     */
    static int cal_crc16_bit(byte[] dat) {
        int crc_gen = 0x1021;
        int crc_reg = 0;
        for (int n = 0; n < dat.length; n++) {
            for (int i = 0x80; i != 0; i >>>= 1) {
                if ((crc_reg & 0x8000) != 0) {
                    crc_reg <<= 1;
                    crc_reg ^= crc_gen;
                } else {
                    crc_reg <<= 1;
                }

                if ((dat[n] & i) != 0)
                    crc_reg ^= crc_gen;
            }
        }
        return crc_reg & 0xffff;
    }

    public static void main(String[] args) {
        // Four payload bytes plus two zero slots that pad_modbus_crc16 overwrites with the CRC.
        byte[] d={0,0x60,0x1c,(byte) 0xc4,0,0};
        CRC16.pad_modbus_crc16(d);
        System.out.println(Hex.encodeHexString(d));
    }
}
