/*
 * Reads two meter types over a socat pty pair through the javax.comm classes: first from a
 * collector child with preset registers, then from a thread that answers as unit 7, then from
 * nothing, checking the IOException message of each refusal.
 */
package jk.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import jk.TestEnv;

import org.junit.After;
import org.junit.Test;

public class LljUtilTest {
	final List<Process> procs = new ArrayList<>();

	@After
	public void stop() {
		for (Process p : procs) p.destroy();
	}

	@Test
	public void readsBothMetersAndRefusesShortOrForeignAnswers() throws Exception {
		File dir = TestEnv.tempDir();
		//MBmag at unit 5: float 0x42c970a3 (100.72) at 0x1010; P2 at unit 6: int32 0x00003a31 (14897) at 0
		Process collector = TestEnv.collector(dir, procs, "5.4112=17097", "5.4113=28835", "6.1=14897");
		File dev = new File(dir, "device");
		SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(dir + "/rs485").open("test", 1000);
		TestEnv.await(() -> {
			try {
				return LljUtil.tx485_read_SsLl_MBmag(port, (byte) 5) == 1007;
			} catch (IOException starting) {
				return false;
			}
		}, 10000);
		assertEquals(149, LljUtil.tx485_read_SsLl_P2(port, (byte) 6));
		collector.destroy();
		collector.waitFor();

		try (FileInputStream in = new FileInputStream(dev); FileOutputStream out = new FileOutputStream(dev)) {
			new Thread(() -> { //a device that answers from unit 7
				try {
					in.read(new byte[8]);
					// Address 7, function 3, byte count 4, four data bytes and two bytes for the
					// CRC, so only the address check can fail.
					byte[] res = { 7, 3, 4, 0, 0, 0, 1, 0, 0 };
					CRC16.pad_modbus_crc16(res);
					out.write(res);
				} catch (IOException ignore) {
				}
			}).start();
			assertThrows("地址或功能码不符", () -> LljUtil.tx485_read_SsLl_P2(port, (byte) 6));
		}
		assertThrows("不足9字节", () -> LljUtil.tx485_read_SsLl_MBmag(port, (byte) 5));
		port.close();
	}

	static void assertThrows(String msg, org.junit.function.ThrowingRunnable r) {
		IOException e = org.junit.Assert.assertThrows(IOException.class, r);
		assertTrue(e.getMessage(), e.getMessage().contains(msg));
	}
}
