/*
 * Pins the byte-level helpers: Modbus CRC16, hex text, IEEE 754 floats from four bytes, BCD digits
 * and single bits.
 */
package jk.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodecTest {
	@Test
	public void modbusCrcAndFloats() throws Exception {
		byte[] f = { 1, 3, 0, 0, 0, 2, 0, 0 };
		// The last two bytes are room for the CRC, which pad writes low byte first, c4 then 0b;
		// calCrc16 with false gives the other order.
		CRC16.pad_modbus_crc16(f);
		assertEquals("010300000002c40b", HexUtil.hexEnc(f));
		assertEquals(0, CRC16.modbus_crc16_rtu(f)); //a whole frame checks to 0
		assertEquals(0, CRC16.crc16(CRC16.MODBUS_REG, CRC16.MODBUS_GEN, f)); //bytes from 0x80 up too
		// Offset 1 and length 6 skip the leading 9, so the CRC is that of the same six bytes.
		assertEquals(0x0bc4, CRC16.modbus_crc16_rtu(new byte[] { 9, 1, 3, 0, 0, 0, 2 }, 1, 6));
		assertEquals("c40b", CRC16.calCrc16("010300000002", true));
		assertEquals("0bc4", CRC16.calCrc16("010300000002", false));
		assertEquals(100.72, CRC16.ieee754_32(0x42, 0xc9, 0x70, 0xa3), 1e-4);
		assertEquals(-100.72, CRC16.ieee754_32(0xc2, 0xc9, 0x70, 0xa3), 1e-4);
		assertEquals(0.0, CRC16.ieee754_32(0, 0, 0, 0), 0);
	}

	@Test
	public void bcdDigits() {
		assertEquals(1234, BCDCodec.bcd8421Decode((byte) 0x12, (byte) 0x34));
		assertEquals(0, BCDCodec.bcd8421Decode((byte) 0xff, (byte) 0xf0)); //0xf digits count as 0
		// A digit from a to e gives -1, even among f digits.
		assertEquals(-1, BCDCodec.bcd8421Decode((byte) 0xfe, (byte) 0xf1));
		assertEquals(-1, BCDCodec.bcd8421Decode((byte) 0x01, (byte) 0x0a));
		// 0xfffe read unsigned: 65534, not -2.
		assertEquals(65534, BCDCodec.decUnsignedShort((byte) 0xff, (byte) 0xfe));
	}

	@Test
	public void hexBitsAndRanges() {
		assertEquals(8, HexUtil.SetBit(0, 3));
		assertEquals(0xe, HexUtil.ClearBit(0xf, 0));
		byte[] b = { 0, (byte) 0xff, 1 };
		assertEquals("ff01", HexUtil.hexEnc(b, 1));
		assertEquals("00ff", HexUtil.hexEnc(b, 0, 2));
	}
}
